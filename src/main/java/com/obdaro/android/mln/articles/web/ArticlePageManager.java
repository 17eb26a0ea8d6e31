package com.obdaro.android.mln.articles.web;

/**
 * Keeps the article pages that are showing up to date with the article set (content, font size,
 * back presses). Pages register while resumed.
 */
public interface ArticlePageManager {
	void registerArticlePage(ArticlePage page);
	void unregisterArticlePage(ArticlePage page);
}
