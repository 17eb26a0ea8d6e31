/*
 * Turns the paywall's configured help text into a Spannable whose support e-mail address and phone
 * number can be tapped. getAssistTextSpan reads the text, e-mail, subject and phone from
 * PaywallResources and wraps each contact that occurs in the text with a ClickableSpan. A tap does
 * not start anything itself; it calls the caller's PaywallAssistListener and hands it a ready-made
 * intent.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Builds the help text of the paywall login: the configured text with its support e-mail
 * address and phone number made tappable.
 */
public class AssistTextUtil {

    /**
     * The listener decides what a tap does: it can start the given default intent as it is, change
     * it, or do something else.
     */
    public interface PaywallAssistListener {
        /**
         * The e-mail address was tapped
         *
         * @param defaultIntent an intent that writes the e-mail
         */
        void sendEmail(String toEmail, String subject, Intent defaultIntent);

        /**
         * The phone number was tapped
         *
         * @param defaultIntent an intent that dials the number
         */
        void callPhoneNumber(String number, Intent defaultIntent);
    }

    /**
     * @return the help text, absent if none is configured
     */
    public static Optional<Spannable> getAssistTextSpan(Resources resources, PaywallResources paywallResources,
                                                        final PaywallAssistListener listener) {
        final String text = paywallResources.getAssistText();
        // A null or empty help text gives absent, so the caller can hide the help area; the
        // contacts are not read at all then.
        if (Strings.isNullOrEmpty(text)) {
            return Optional.absent();
        }
        final SpannableString span = new SpannableString(text);

        final String email = paywallResources.getAssistEmail();
        // A link is made only when the address really occurs in the text; otherwise the text is
        // returned without a link for it.
        if (!Strings.isNullOrEmpty(email) && text.contains(email)) {
            // A configured subject wins; a null or empty one falls back to the app's own string
            // resource.
            final String subject = Strings.isNullOrEmpty(paywallResources.getAssistEmailSubject())
                    ? resources.getString(R.string.paywall_assist_email_subject)
                    : paywallResources.getAssistEmailSubject();
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // indexOf finds only the first occurrence, so a second copy of the address stays plain
            // text.
            setLink(span, text.indexOf(email), email.length(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.sendEmail(email, subject, emailIntent);
                }
            });
        }

        final String phone = paywallResources.getAssistPhone();
        // For example, with the text "Call 123 now" and the phone "123", indexOf gives 5 and the
        // link covers characters 5 to 8.
        if (!Strings.isNullOrEmpty(phone) && text.contains(phone)) {
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
            setLink(span, text.indexOf(phone), phone.length(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.callPhoneNumber(phone, dialIntent);
                }
            });
        }
        return Optional.<Spannable>of(span);
    }

    /**
     * The end is exclusive: start + length is the index just past the matched text.
     */
    private static void setLink(Spannable span, int start, int length, ClickableSpan link) {
        span.setSpan(link, start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
