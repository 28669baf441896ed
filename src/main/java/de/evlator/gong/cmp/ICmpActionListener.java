/*
 * Callbacks reporting clicks on subscription FAQ, subscription and privacy entries, and tracking
 * events.
 */
package de.evlator.gong.cmp;

public interface ICmpActionListener
{
   public void onCmpShowSubscriptionFaqClicked();

   public void onCmpShowSubscriptionClicked();

   public void onCmpShowPrivacyClicked();

   public void onCmpOnTrackEvent(String category, String action, String label);
}
