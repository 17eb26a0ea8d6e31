/*
 * Downloads the HTML templates used to render articles and fills them with per-article data.
 * createInstance reads template URLs from settings, derives each template's base URL, and returns
 * an Observable that downloads the regular template. It also downloads the stream template, but
 * only when some category holds an ARTICLE_STREAM subcategory. The resulting immutable instance
 * picks a template and base URL by subcategory type. getDisplayableContent replaces the insertion
 * marker in that template with JavaScript variables holding app settings, ad options and the
 * article's raw JSON.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class ArticleTemplate {
    /**
     * Marker inside the downloaded HTML; every occurrence is replaced by the script built from
     * ARTICLE_INSERTION_FMT.
     */
    private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
    /**
     * Three JavaScript globals, filled in order with the app JSON, the ad options value and the
     * article's raw JSON.
     */
    private static final String ARTICLE_INSERTION_FMT = "var application=%s;\n var ad_options=%s;\n var article=%s;\n" ;
    /**
     * Font index and debug flag are inserted unquoted, so they come out as a number and a boolean;
     * every other value, supportsNativeAudio included, comes out as a quoted string.
     */
    private static final String APP_VALUE_FMT = "{\"currentFontIndex\":%s, \"debug\":%s, \"appVersion\":\"%s\", \"appID\":\"%s\", \"appName\":\"%s\", \"supportsNativeAudio\":\"%s\", \"supportsReadySignal\":\"true\"}";
    private static final String AD_VALUE_FMT = "{\"ad_option\":\"%s\", \"enable_footer_backfill\":%b, \"dfp_ad_unit\":\"%s\", \"advice\":%s}";
    private static final String SUPPORTS_NATIVE_AUDIO = "true";

    /**
     * Null when no ARTICLE_STREAM subcategory existed at creation; the getters below then throw if
     * asked for stream data.
     */
    @Nullable
    private final String articleStreamTemplateContent;
    @Nullable
    private final String articleStreamTemplateBaseUrl;

    private final String articleTemplateContent;
    private final String articleTemplateBaseUrl;

    /**
     * Base URLs are derived before any download, so a malformed template URL throws
     * MalformedURLException from this call rather than as an Observable error. Optional.get throws
     * IllegalStateException if the ARTICLE_HTML_TEMPLATE_URL setting is absent.
     */
    public static Observable<ArticleTemplate> createInstance(OkNetwork OkNetwork,
                                                             SettingRetriever settingRetriever,
                                                             ContentRetriever contentRetriever) throws java.net.MalformedURLException {
        final String htmlTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_HTML_TEMPLATE_URL").get();
        final String htmlTemplateBaseUrl = findBaseUrlForTemplate(htmlTemplateUrl);
        Observable<String> htmlTemplateObservable = OkNetwork.getUrl(htmlTemplateUrl).compose(OkNetwork.AS_STRING);

        final Observable<ArticleTemplate> result;
        // Scans every subcategory of every category; only whether an ARTICLE_STREAM one exists
        // decides the download, and the match itself is used just for logging.
        Optional<Subcategory> streamSubcat = FluentIterable.from(contentRetriever.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM)));
        if (!streamSubcat.isPresent()) {
            Timber.d("Skipping download of Stream Article Template because no subcategory of type %s was found",SubcategoryType.ARTICLE_STREAM);
            result = htmlTemplateObservable.map(new Func1<String, ArticleTemplate>() {
                @Override
                public ArticleTemplate call(String body) {
                    return new ArticleTemplate(htmlTemplateBaseUrl, body, null, null);
                }
            });
        } else {
            Subcategory subcategory = streamSubcat.get();
            Category parent = subcategory.getParent();
            Timber.d("Downloading stream template because (%s) %s/(%s) %s is of type %s", parent.getId(), parent.getName(), subcategory.getId(), subcategory.getName(), SubcategoryType.ARTICLE_STREAM);
            final String streamTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL").orNull();
            final String streamTemplateBaseUrl = findBaseUrlForTemplate(streamTemplateUrl);
            Observable<String> streamTemplateObservable = OkNetwork.getUrl(streamTemplateUrl).compose(OkNetwork.AS_STRING);
            // zip waits until both downloads have produced a body and errors if either fails, so
            // this instance is built only with both templates in hand.
            result =  Observable.zip(htmlTemplateObservable, streamTemplateObservable, new Func2<String, String, ArticleTemplate>() {
                @Override
                public ArticleTemplate call(String html, String stream) {
                    return new ArticleTemplate(htmlTemplateBaseUrl, html, streamTemplateBaseUrl, stream);
                }
            });
        }
        return result;
    }

    /**
     * Both branches store the argument unchanged; a null stream value records that the stream
     * download was skipped.
     */
    private ArticleTemplate(String articleTemplateBaseUrl, String articleTemplateContent, @Nullable String articleStreamTemplateBaseUrl, @Nullable String articleStreamTemplateContent){
        if(articleStreamTemplateContent != null){
            this.articleStreamTemplateContent = articleStreamTemplateContent;
        } else  {
            this.articleStreamTemplateContent = null;
        }

        if(articleStreamTemplateBaseUrl != null){
            this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
        } else {
            this.articleStreamTemplateBaseUrl = null;
        }
        this.articleTemplateContent = articleTemplateContent;
        this.articleTemplateBaseUrl = articleTemplateBaseUrl;
    }

    /**
     * For ARTICLE_STREAM this throws NullPointerException with the given message when the stream
     * template was never downloaded.
     */
    public String getTemplateBaseUrlForSubcategory(Subcategory subcategory){
        return subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM) ?
                Preconditions.checkNotNull(articleStreamTemplateBaseUrl, "Skipped stream template download but was asked for a stream template base url")
                : articleTemplateBaseUrl;
    }

    private String getTemplateForSubcategory(Subcategory subcategory){
        return subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM) ?
                Preconditions.checkNotNull(articleStreamTemplateContent, "Skipped stream template download but was asked for a stream template") : articleTemplateContent;
    }

    /**
     * Example: with font index 2 and TEST_MODE false, appValue begins {"currentFontIndex":2,
     * "debug":false. The template's marker becomes three var statements: application holds that
     * object, ad_options holds the ad value, and article holds the article's raw JSON.
     */
    public String getDisplayableContent(Subcategory subcategory, Article article, Context context){
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(context);
        final String template = getTemplateForSubcategory(subcategory);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        // The index is read from shared preferences on every call, so a changed font setting shows
        // up the next time content is built.
        final int fontSize = Persistence.getArticleFontSizeIndex(prefs);


        boolean debugMode = BuildConfig.TEST_MODE;

        String appValue = String.format(APP_VALUE_FMT, Integer.toString(fontSize), Boolean.toString(debugMode), "v4.21.0.4", MobileLocalNews.getAppId(), "SAMPLENEWS", SUPPORTS_NATIVE_AUDIO);
        // String.format renders this null as the text null, so the page receives ad_options=null.
        String adValue = null;
        String articleJson = article.getRawJson();
        String articleValue = String.format(ARTICLE_INSERTION_FMT, appValue, adValue, articleJson);
        // String.replace swaps every occurrence of the marker; a template without the marker is
        // returned unchanged.
        String result = Preconditions.checkNotNull(template).replace(ARTICLE_INSERTION_TAG, articleValue);

        Timber.d("Adding the following to the article: " + articleValue);
        return result;
    }

    private String getBaseUrlForTemplateUrl(String url) {
        String result = "";
        if (!Strings.isNullOrEmpty(url)) {
            try {
                result = findBaseUrlForTemplate(url);
            } catch ( Exception e) {
            }
        }
        return result;
    }

    private static String findBaseUrlForTemplate(String articleTemplateUrl) throws MalformedURLException {
        URL url = new URL(articleTemplateUrl);
        final String path = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
        return url.getProtocol() + "://" + url.getHost() + path + "/";
    }
}
