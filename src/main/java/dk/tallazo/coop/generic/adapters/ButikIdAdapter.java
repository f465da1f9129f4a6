/*
 * Lists shops by their integer id (kardex) and fills each row once that shop's data is at hand.
 * getView reuses or inflates a row through ButikListItemBinder, which records the row's id in its
 * ViewHolder and asks the application's shop storage for the shop. A true result from that request
 * hides the row's loading view. Otherwise the loading view stays until the receiver gets the shop,
 * either running the fill inline or posting it to the row's view.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.core.Receiver;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHours;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;

public class ButikIdAdapter extends ArrayAdapter<Integer> {
    public static final String TAG = ButikIdAdapter.class.getSimpleName();



    private Activity mContext;

    public ButikIdAdapter(Activity caller) {
        // No layout resource is given to ArrayAdapter because getView inflates rows itself through
        // the binder.
        super(caller, 0);
        mContext = caller;

        mVb = new ButikListItemBinder();
    }

    ButikListItemBinder mVb;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mVb.newView(mContext, parent);
        }
        // The positional arguments are fixed placeholders (-1, 0, false, false); this binder uses
        // only the row view and the id at the position.
        mVb.setItemContent(convertView, position, -1, 0, false, false, getItem(position));
        return convertView;
    }

    @Override
    public void add(Integer object) {
        super.add(object);
    }

    public static class ButikListItemBinder implements ORMLiteQueryAdapter.ListItemBinder<Integer> {

        Context mContext;
        
        @Override
        public View newView(Context context, ViewGroup parent) {
            // The context is kept for ViewHolder creation in setItemContent and for the receiver's
            // getContext, and each newView call replaces it.
            mContext = context;
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewGroup = (ViewGroup)vi.inflate(R.layout.control_butik_list_item, null);
            ViewHolder.create(viewGroup, context);

            return viewGroup;
        }


        @Override
        public void setItemContent(View listItem, int position, int lastPosition, int total, boolean isFirst, boolean isLast, Integer kardex) {

            ViewHolder viewHolder = null;
            try {
                viewHolder = (ViewHolder)listItem.getTag();
            } catch(Exception e) {
                viewHolder = ViewHolder.create(listItem, mContext);
            }

            // The id is stored before the request so that a fill, whether it runs at once or
            // later, can compare it with the shop it received.
            viewHolder.setId(kardex);
            
            // The storage reports through the receiver, and the boolean result says whether the
            // shop is available now; the row shows its loading view only when it is not. Example:
            // a recycled row moved from shop 12 to shop 40, whose data is not yet stored, switches
            // to loading and keeps id 40.
            boolean butikAvailableNow = MyApplication.getInstance().getButikStorage().getSingleButikAsync(kardex, new ButikItemReceiverImplementation(viewHolder));
            viewHolder.setLoadingState(!butikAvailableNow);
        }
        
        private final class ButikItemReceiverImplementation implements Receiver {
            protected ViewHolder viewHolder;
            
            public ButikItemReceiverImplementation(ViewHolder viewHolder) {
                this.viewHolder = viewHolder;
            }
            
            @Override
            public void recv(Object key, Object data, boolean isAsync) {
                Butik item = (Butik)data;
                FillViewRunnableImplementation runnableImplementation =
                    new FillViewRunnableImplementation(item);
                // Replies marked async are posted to the row's view so the fill runs on the UI
                // thread; a reply not marked async is applied right here.
                if(isAsync) {
                    viewHolder.ivButikOpenIcon.post(runnableImplementation );
                }
                else {
                    runnableImplementation.run();
                }
            }

            @Override
            public Context getContext() {
                return mContext;
            }
            
            private final class FillViewRunnableImplementation implements Runnable {
                private final Butik item;

                protected FillViewRunnableImplementation(Butik item) {
                    this.item = item;
                }

                @Override
                public void run() {
                    // only fill the view if it still shows this butik; checked when the fill runs,
                    // as the row may have been given another butik since the reply came
                    if(viewHolder.kardex == this.item.kardex) {
                        viewHolder.fillView(this.item);
                        viewHolder.setLoadingState(false);
                    }
                }
            };
        };

        private static class ViewHolder {
            public int kardex;
            public View llLoading;
            public View rlData;
            public ImageView ivButikOpenIcon;
            public TextView tvButikListTitle;

            public TextView tvButikAddressLineOne;
            public TextView tvButikAddressLineTwo;

            public TextView tvButikTimeLineOne;
            public TextView tvButikTimeLineTwo;

            public TextView tvButikDistanceLine;
            public TextView tvButikExtra;

            private Context mContext;
            private static final  String EXTRAS_DELIMITER = " | ";

            public ViewHolder(Context context) {
                mContext = context;
            }
            
            public void setId(int id) {
                kardex = id;
            }
                      

            public void setLoadingState(boolean loading) {
                // The two views swap visibility, and INVISIBLE rather than GONE keeps their space
                // in the layout.
                llLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                rlData.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
            }

            public void fillView(Butik item) {


                if(item.isOpen) {
                    ivButikOpenIcon.setImageResource(R.drawable.i_open);
                }
                else {
                    ivButikOpenIcon.setImageResource(R.drawable.i_closed);
                }

                tvButikAddressLineOne.setText(Util.fixCaseStartFromUpperOthersLower(item.addresse));
                // Postal number and town are joined with one space before the case helper runs;
                // for example, 1234 and TOWN give "1234 TOWN".
                tvButikAddressLineTwo.setText(
                    Util.fixCaseStartFromUpperOthersLower(
                        String.format("%s %s", item.postNummer, item.by)
                    ));

                tvButikListTitle.setText(item.navn);

                // Stays empty when there are no opening hours for today; otherwise it shows them
                // as from - to, for example "08:00 - 20:00".
                String openingHours = "";
                OpeningHours todaysOpeningHours = Butik.getTodaysOpeningHours(item.aabningstider);
                if(todaysOpeningHours != null) {
                    openingHours = String.format("%s - %s", todaysOpeningHours.fraKlokken, todaysOpeningHours.tilKlokken);
                }
                tvButikTimeLineTwo.setText(openingHours);

                // calculate distances
                long distanceToCurrentLocation = Butik.calculateDistance(item.adrKoordinat, MyApplication.getCurrentLocation());
                tvButikDistanceLine.setText(mContext.getString(R.string.distance, distanceToCurrentLocation));

                // show markeringer
                StringBuilder extraValue = new StringBuilder();
                for(String markering : item.markeringer) {
                    extraValue.append(markering);
                    extraValue.append(EXTRAS_DELIMITER);
                }
                // Each marker is followed by the delimiter, and the trailing delimiter is cut off
                // afterwards. Markers A and B build "A | B | " (8 chars), which is trimmed by 3 to
                // "A | B"; no markers leave the text empty.
                if(extraValue.length() > EXTRAS_DELIMITER.length())
                    extraValue.setLength(extraValue.length()-EXTRAS_DELIMITER.length());
                tvButikExtra.setText(extraValue.toString());
            }



            public static ViewHolder create(View view, Context context) {
                ViewHolder holder = new ViewHolder(context);
                // -1 marks a holder that has not yet been given a shop id.
                holder.kardex = -1;
                holder.llLoading = view.findViewById(R.id.butik_list_item_loading);
                holder.rlData = view.findViewById(R.id.butik_list_item_data);

                holder.ivButikOpenIcon = (ImageView) view.findViewById(R.id.butik_open_icon);
                holder.tvButikListTitle = (TextView) view.findViewById(R.id.butik_list_title);

                holder.tvButikAddressLineOne = (TextView)view.findViewById(R.id.butik_address_line_one);
                holder.tvButikAddressLineTwo = (TextView)view.findViewById(R.id.butik_address_line_two);

                holder.tvButikTimeLineOne = (TextView)view.findViewById(R.id.butik_time_line_one);
                holder.tvButikTimeLineTwo = (TextView)view.findViewById(R.id.butik_time_line_two);

                holder.tvButikDistanceLine = (TextView)view.findViewById(R.id.butik_distance_line);
                holder.tvButikExtra = (TextView)view.findViewById(R.id.butik_extra_info);

                // The tag is how setItemContent finds this holder on a recycled row.
                view.setTag(holder);

                return holder;
            }
        }
    }
}
