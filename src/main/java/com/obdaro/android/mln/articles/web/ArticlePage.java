/*
 * Contract for a page showing a subcategory's article queue, with article id, font size index,
 * reload and back-press handling.
 */
package com.obdaro.android.mln.articles.web;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

public interface ArticlePage {
	void setFontSizeIndex(int fontSizeIndex);
	void reloadContent();
	boolean shouldOverrideBackPressed();
	String getArticleId();
	void setArticleId(String articleId);
	void setContent(Subcategory subcategory, List<Article> articleQueue);
}
