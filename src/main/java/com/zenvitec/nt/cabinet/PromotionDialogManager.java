/*
 * Decides when to show one of three promotion dialogs, based on a persisted count of new
 * documents. countupNewDocumentCount raises NewDocumentCount in NtUserDefaults.
 * mayShowPromotionDialog compares that count with LastPromotionCount, asks each registered
 * PromotionItem whether it is due, sorts the due ones and tries them in order until one is shown.
 * All state lives in NtUserDefaults, and the debug methods rewrite the same keys.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PromotionDialogManager {
    /**
     * Created when the class loads; Instance() builds a new one only if the field is found null.
     */
    private static PromotionDialogManager _Instance = new PromotionDialogManager();
    private List<PromotionItem> m_promotionItems = new ArrayList<PromotionItem>();
    public static PromotionDialogManager Instance() {
        if( _Instance == null ){
            _Instance = new PromotionDialogManager();
        }
        return _Instance;
    }
    private PromotionDialogManager(){
        // 「今後表示しない」キー、sysinfo のページ URL、最初のカウント、間隔、優先度
        m_promotionItems.add(new PromotionItem("NoMoreNoteAnytimeFreePromotion", NtSysInfoManager.INFODIC_KEY_PROMO_NA, 3, 50, 1));
        m_promotionItems.add(new PromotionItem("NoMoreShareAnytimeFreePromotion", NtSysInfoManager.INFODIC_KEY_PROMO_SAFREE, 10, 50, 2));
        m_promotionItems.add(new PromotionItem("NoMoreGoldservicePromotion", NtSysInfoManager.INFODIC_KEY_PROMO_SHARED_DRIVE, 16, 50, 3));
    }

    public void mayShowPromotionDialog( double threshold, Activity activity) {
        // A dialog tagged "PromotionDialog" is already attached, so returning here stops a second
        // one from stacking on it.
        if( activity.getFragmentManager().findFragmentByTag("PromotionDialog") != null) return;

        NtUserDefaults defaults = NtUserDefaults.getInstance();

        int currentCount = defaults.getIntValue("NewDocumentCount", 0);
        int lastPromotionCount = defaults.getIntValue("LastPromotionCount", 0);

        ArrayList<PromotionTarget> promoItems = new ArrayList<PromotionTarget>();

        for (PromotionItem item : m_promotionItems) {
            // A negative result means the item is not due; a non-negative one is kept as its sort
            // key.
            int count = item.shouldPerformPromotionOnCurrentCount(currentCount, lastPromotionCount);
            if (count >= 0) {
                PromotionTarget target = new PromotionTarget();
                target.item = item;
                target.count = count;

                promoItems.add(target);
            }
        }

        if (promoItems.size() > 0) {
            // ソート

            Collections.sort(promoItems, new Comparator<PromotionTarget>() {
                // Sorts by ascending count, and on equal counts the larger promotionPriority()
                // comes first; e.g. two items both at count 16 with priorities 1 and 3 sort as 3,
                // then 1.
                public int compare(PromotionTarget a, PromotionTarget b) {
                    if (a.count == b.count) {
                        return b.item.promotionPriority() - a.item.promotionPriority();
                    } else {
                        return a.count - b.count;
                    }
                }
            });

            // 上位の PromotionItem を表示する

            for (PromotionTarget promoItem : promoItems) {
                // Written before each attempt, so when an item declines, the next one overwrites
                // it and the count of the last item tried remains.
                defaults.setValue("LastPromotionCount", promoItem.count);
                if (promoItem.item.performPromotion(threshold, activity)) {
                    break;
                }
            }
        }
    }

    public void countupNewDocumentCount() {

        NtUserDefaults defaults = NtUserDefaults.getInstance();

        int count = defaults.getIntValue("NewDocumentCount", 0);
        count++;
        defaults.setValue("NewDocumentCount", count);

    }

    public void debugSetCounter(int count) {
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        // Zero clears both counters and the three "no more" keys registered in the constructor.
        if (count == 0) {
            defaults.removeValue("NewDocumentCount");
            defaults.removeValue("LastPromotionCount");
            defaults.removeValue("NoMoreShareAnytimeFreePromotion");
            defaults.removeValue("NoMoreNoteAnytimeFreePromotion");
            defaults.removeValue("NoMoreGoldservicePromotion");
        } else {
            // Other values put the last promotion one below the current count, e.g. 10 stores
            // LastPromotionCount 9 and NewDocumentCount 10.
            defaults.setValue("LastPromotionCount", count - 1);
            defaults.setValue("NewDocumentCount", count);
        }

    }

    public void debugSetCounterUP(){
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        int debug_int = defaults.getIntValue("NewDocumentCount", 0);
        defaults.setValue("NewDocumentCount", debug_int + 5);
    }

    /**
     * Pairs an item with the count its check returned, so the sort needs no second call to the
     * check.
     */
    class PromotionTarget {
        PromotionItem item;
        int count;
    }
}
