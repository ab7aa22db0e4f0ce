/*
 * Shows each Bonus as a list row: its translated title on top and a BonusView with one progress
 * model per collector tuple. setData swaps in a whole BonusActiveList, and getView rebuilds the
 * row's models from that list each time a row is drawn. The LayoutInflater is fetched from the
 * context on first use and then reused.
 */
package am.rocket.driver.taxi.driver.ui.chat;

import am.rocket.driver.R;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.Bonus;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusActiveList;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusTuple;
import am.rocket.driver.taxi.driver.ui.BonusView;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RocketBonusListAdapter extends ArrayAdapter<Bonus> {

    private LayoutInflater _inflater;

    public static RocketBonusListAdapter create(Context context) {
        // Starts with an empty BonusActiveList, so nothing shows until setData is called.
        return new RocketBonusListAdapter(context, new BonusActiveList());
    }

    public RocketBonusListAdapter(Context context, List<Bonus> values) {
        // The -1 resource ids are never inflated because getView is overridden here and builds
        // every row itself.
        super(context, -1, -1, values);
    }

    /**
     * Replaces the whole content: the old bonuses are cleared, then the new ones are added in the
     * order the given list holds them.
     */
    public void setData(BonusActiveList bonuses) {
        this.clear();
        this.addAll(bonuses);
        notifyDataSetChanged();
    }

    public LayoutInflater getInflater() {
        if (_inflater == null) {
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _inflater;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        if (row == null) {
            row = getInflater().inflate(R.layout.rocket_list_item_bonus, null);
        }

        Bonus bonus = getItem(position);

        TextView tv = row.findViewById(R.id.title);
        tv.setText(bonus.getTranslation());

        List<BonusView.Model> models = new ArrayList<>();
        // Each collector tuple becomes one BonusView.Model, in the order the collectors are
        // returned.
        for (BonusTuple bt : bonus.getCollectors()) {
            int total = 0;
            try {
                // Strips the listed letters and symbols from the timing text and parses what is
                // left, so "=>250" becomes 250. If anything non-numeric remains, or the timing is
                // null, the exception is swallowed and total stays 0.
                String timings = bt.getCollector().getTiming()
                        .replace("=", "")
                        .replace("f", "")
                        .replace("n", "")
                        .replace(">", "")
                        .replace("e", "")
                        .replace("d", "")
                        .replace("w", "")
                        .replace("m", "");
                total = Integer.valueOf(timings);
            } catch (Exception e) {}

            // Integer division drops the remainder, so 2500 shows as "2k" while 999 shows as
            // "999". The counter on the next line uses the same rule.
            String totals = total >= 1000 ?  (total/1000 + "k") :  String.valueOf(total);
            String counters = bt.getActive().getCounter() >= 1000 ?  (bt.getActive().getCounter()/1000 + "k") :  String.valueOf(bt.getActive().getCounter());

            // Progress is counter / total × 100, truncated: counter 30 of total 120 gives 25. It
            // is 0 when total is 0, which avoids dividing by zero, and it exceeds 100 when the
            // counter passes the total.
            BonusView.Model model = new BonusView.Model(
                    bt.getCollector().getTranslation(),
                    counters + " из " + totals,
                    total == 0 ? 0 : (int) ((bt.getActive().getCounter() * 1.0f)/(total) *100),
                    Color.parseColor("#e7ae50"), Color.parseColor("#009900")
            );

            models.add(model);
        }
        BonusView bv = row.findViewById(R.id.bonus);
        bv.setModelList(models);

        return row;
    }
}
