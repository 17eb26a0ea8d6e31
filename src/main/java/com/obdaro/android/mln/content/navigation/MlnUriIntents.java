/*
 * Builds navigation Intents for the root, category, subcategory and article levels, from either
 * content objects or an MlnUri. forUri picks the single deepest target a URI names. navStack
 * builds the back stack from root down to that target, and launchIntents fires a stack as one task
 * through a PendingIntent. Category and subcategory both open ViewCategoryActivity and differ only
 * by the URI they pass.
 */
package com.obdaro.android.mln.content.navigation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

public class MlnUriIntents {

    public static Intent forRoot(Context context) {
        return HomeScreenActivity.newIntent(context);
    }

    public static Intent forCategory(Context context, Category category) {
        return forCategory(context, new MlnNavUri(category.getId()));
    }

    public static Intent forCategory(Context context, MlnUri uri) {
        return ViewCategoryActivity.newIntent(context, uri);
    }

    /**
     * The URI is built from the parent category id plus the subcategory id, so the Subcategory
     * needs a parent.
     */
    public static Intent forSubcategory(Context context, Subcategory nav) {
        MlnNavUri uri = new MlnNavUri(nav.getParent().getId(), nav.getId());
        return forSubcategory(context, uri);
    }

    public static Intent forSubcategory(Context context, MlnUri uri) {
        return ViewCategoryActivity.newIntent(context, uri);
    }

    public static Intent forArticle(Context context, Subcategory nav, Article article) {
        MlnNavUri uri = new MlnNavUri(nav.getParent().getId(), nav.getId(), article.getGuid());
        return MlnUriIntents.forArticle(context, uri);
    }

    public static Intent forArticle(Context context, MlnUri uri) {
        return ViewArticleStreamSetActivity.newIntent(context, uri);
    }

    /**
     * Picks the most specific level present: article first, then subcategory, then category. A
     * null URI, or one that names none of these, falls back to the root home screen intent.
     */
    public static Intent forUri(Context context, @Nullable MlnUri uri) {
        Intent resultIntent = null;
        if (uri != null) {
            if (uri.hasArticle()) {
                resultIntent = forArticle(context, uri);
            } else if (uri.hasSubcategory()) {
                resultIntent = forSubcategory(context, uri);
            } else if (uri.hasCategory()) {
                resultIntent = forCategory(context, uri);
            }
        }
        if (resultIntent == null) {
            resultIntent = forRoot(context);
        }
        return resultIntent;
    }

    @NonNull
    public static List<Intent> navStack(Context context) {
        return navStack(context, null);
    }

    @NonNull
    public static List<Intent> navStack(Context context, @Nullable MlnUri uri) {
        // Root goes in first so back navigation ends at the home screen; only the test-mode branch
        // below discards it by replacing the builder.
        ImmutableList.Builder<Intent> result = new ImmutableList.Builder<Intent>().add(forRoot(context));
        if (uri != null) {
            //not really concerned with incoherent situation
            //where there is an article, but there isn't a section
            if (uri.hasSubcategory()) {
                // For a URI with category, subcategory and article, the stack is [root,
                // subcategory, article]. The else-if adds one section level, never both category
                // and subcategory.
                result.add(forSubcategory(context, uri));
            } else if (uri.hasCategory()) {
                result.add(forCategory(context, uri));
            }
            if (uri.hasArticle()) {
                result.add(forArticle(context, uri));
            }
        }else if(BuildConfig.TEST_MODE) {
            // in test mode the stack holds only the tester login activity
            result = ImmutableList.<Intent>builder();
            result.add(TesterLoginActivity.newIntent(context));
        }
        return result.build();
    }

    public static void launchIntents(Context context, List<Intent> navstack) {
        final Intent[] stack = navstack.toArray(new Intent[navstack.size()]);
        launchIntents(context, stack);
    }

    /**
     * PendingIntent.getActivities starts the array as one task with the last Intent on top.
     * FLAG_ONE_SHOT allows this pending intent to be sent only once, and a cancelled one is only
     * logged, not rethrown.
     */
    public static void launchIntents(Context context, Intent... stack) {
        final PendingIntent pendingIntent = PendingIntent.getActivities(context, 1234, stack, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Timber.w(e, "Failed to launch task stack with");
        }
    }

}
