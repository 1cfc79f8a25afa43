package com.belsatro.sdk.util;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

/**
 * Fills the shop wildcards of shop texts (title and description templates, button texts, the
 * currency template):
 * <ul>
 * <li>{price}: the package price through the shop's formatPrice, e.g. 499 cents give "4.99"</li>
 * <li>{vote_count}: the package's votes</li>
 * <li>{package_title}: the package's title</li>
 * <li>{contest_title}: the contest's title</li>
 * <li>{participant_title}: the participant's title</li>
 * </ul>
 * Wildcards of data not given (null shop, package, contest or participant) stay as they are.
 * <pre>
 * new ShopWildCardFormatter(shop, shopPackage).setContestData(contest).setParticipant(participant)
 *         .format("{vote_count} votes for {participant_title}")
 * </pre>
 */
public class ShopWildCardFormatter extends BelsatroContentWildcardFormatter {

    public ShopWildCardFormatter(BelsatroShopData shop, BelsatroShopPackage shopPackage) {
        if (shopPackage != null) {
            if (shop != null) addTemplate("price", shop.formatPrice(shopPackage.getPrice() / 100D));
            addTemplate("vote_count", String.valueOf(shopPackage.getVoteCount()));
            addTemplate("package_title", shopPackage.getTitle());
        }
    }

    public ShopWildCardFormatter setContestData(BelsatroContestData contest) {
        if (contest != null) addTemplate("contest_title", contest.getTitle());
        return this;
    }

    public ShopWildCardFormatter setParticipant(BelsatroParticipantData participant) {
        if (participant != null) addTemplate("participant_title", participant.getTitle());
        return this;
    }
}
