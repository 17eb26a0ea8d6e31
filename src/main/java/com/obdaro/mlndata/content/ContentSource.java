/*
 * Declares the reactive loading contract: categories and settings are requested by app id,
 * articles by path, each delivered as an RxJava Observable.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.network.CategoryConverter;

import rx.Observable;

public interface ContentSource {

    rx.Observable<Category> getCategories(String doAppId);

    rx.Observable<Category> getCategories(String doAppId, CategoryConverter categoryConverter);

    Observable<Article> getContent(String path);

    Observable<AppSetting> getSettings(String doAppId);
}
