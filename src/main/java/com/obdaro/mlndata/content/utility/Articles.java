package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import org.joda.time.DateTime;

import rx.functions.Func1;

public enum Articles {
    ;

    /**
     * Computes a checksum over what identifies the state of a list of articles (guid, version,
     * title, publication time and content, in list order), so that a refreshed feed can be told
     * apart from the known one.
     */
    public static String calculateVersionChecksum(Iterable<Article> articles) {
        final Hasher hasher = Hashing.sha1().newHasher();
        for (Article article : articles) {
            hasher.putString(Strings.nullToEmpty(article.getGuid()), Charsets.UTF_8)
                  .putChar('\u0000')
                  .putString(Strings.nullToEmpty(article.getVersion()), Charsets.UTF_8)
                  .putChar('\u0000')
                  .putString(Strings.nullToEmpty(article.getTitle()), Charsets.UTF_8)
                  .putChar('\u0000')
                  .putLong(article.getPubEpoch())
                  .putString(Strings.nullToEmpty(article.getContent()), Charsets.UTF_8)
                  .putChar('\u0001');
        }
        return hasher.hash().toString();
    }

    /**
     * The display order of articles: higher priority first, then newest first, then the order of
     * the feed, then the guid.
     */
    public static int compare(Article a, Article b) {
        if (a == b) {
            return 0;
        }
        return ComparisonChain.start()
                .compare(b.getPriority(), a.getPriority(), Ordering.<Integer>natural().nullsFirst())
                .compare(b.getPubEpoch(), a.getPubEpoch(), Ordering.<Long>natural().nullsFirst())
                .compare(a.getOrder(), b.getOrder(), Ordering.<Integer>natural().nullsLast())
                .compare(a.getGuid(), b.getGuid(), Ordering.<String>natural().nullsLast())
                .result();
    }

    /**
     * @return a filter that keeps the articles whose display has not ended at the given time
     * (no end display, an unparseable one, or one after the time)
     */
    public static Func1<Article, Boolean> filterDisplayEndingBefore(final DateTime time) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                final Optional<DateTime> end = StringUtils.tryParseDateTime(article.getEndDisplay());
                return !end.isPresent() || end.get().isAfter(time);
            }
        };
    }

    /**
     * @return a filter that keeps the articles published after the given time (epoch ms)
     */
    public static Func1<Article, Boolean> getNewerThanFilter(final long epochMs) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                return article.getPubEpoch() > epochMs;
            }
        };
    }

    public static Optional<Article> getArticle(String guid, Iterable<Article> articles) {
        Optional<Article> result = Optional.absent();
        if (guid != null && articles != null) {
            for (Article article : articles) {
                if (guid.equals(article.getGuid())) {
                    result = Optional.of(article);
                    break;
                }
            }
        }
        return result;
    }
}
