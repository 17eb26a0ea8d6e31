/*
 * Common contract for parsed mln uris: each reports which levels of content it names and supplies
 * filters that select matching categories, subcategories and articles.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;

import rx.functions.Func1;

public interface MlnUri extends Serializable {
    public boolean hasCategory();

    public boolean hasSubcategory();

    public boolean hasArticle();

    public Func1<Category, Boolean> getCategoryFilter();

    public Func1<Subcategory, Boolean> getSubcategoryFilter();

    public Func1<Article, Boolean> getArticleFilter();
}
