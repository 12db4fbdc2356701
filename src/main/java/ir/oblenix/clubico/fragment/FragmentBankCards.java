/*
 * Shows the user's saved bank cards, loaded from the web service into a RecyclerView, with
 * pull-to-refresh and a button that opens the add-card screen. onCreateView binds the views and
 * then runs init after a 500 ms delay. init sets the status bar colour, attaches the adapter and
 * starts the first load. Each load goes through getBankCards, which refills the one bankCards list
 * shared with the adapter and then switches between spinner, list and message. onDestroy sets a
 * different status bar colour from the one init applied.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.BankCard;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBankCards extends FragmentBase {

    /**
     * Assigned in onCreateView; every other method and callback reads its views, so none of them
     * may run before that.
     */
    private UI ui;

    /**
     * The adapter keeps this exact instance, so it is cleared and refilled in place, never
     * reassigned; a new list would leave the adapter showing stale data.
     */
    private ArrayList<BankCard> bankCards = new ArrayList<>();
    private CardAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bank_cards, container, false);

        ui = new UI(view);

        // init runs on the shared handler 500 ms after the view is returned, so the adapter and
        // refresh listener do not exist until then.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        return view;
    }

    private void init() {

        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        setupRecycler();
        getBankCards(true);
        // A pull only reloads with isFirst false: the current cards stay visible and only the
        // swipe indicator shows progress.
        ui.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ui.swipeRefreshLayout.setRefreshing(true);
                getBankCards(false);
            }
        });
    }

    /**
     * isFirst picks the feedback. True hides the list and message behind the full-screen spinner;
     * false leaves the screen as it is for a swipe refresh.
     */
    private void getBankCards(final boolean isFirst) {

        if (isFirst) {
            ui.progress.setVisibility(View.VISIBLE);
            ui.recyclerItem.setVisibility(View.GONE);
            ui.layoutMessage.setVisibility(View.GONE);
        }

        WebModule.getBankCards(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject object, String requestUrl) {

                if (WebModule.getValue(object, "result", false)) {

                    // The cards sit in data[0].bankCards; any missing level falls back to an empty
                    // array or object, so the loop then runs zero times.
                    object = WebModule.getValue(WebModule.getValue(object, "data", new JSONArray()), 0, new JSONObject());

                    // The list is cleared only after a true result, so a failed request keeps the
                    // previous cards.
                    bankCards.clear();
                    JSONArray jsonArray = WebModule.getValue(object, "bankCards", new JSONArray());
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = WebModule.getValue(jsonArray, i, new JSONObject());

                        BankCard card = new BankCard();
                        card.setId(WebModule.getValue(jsonObject, "id", -1));
                        card.setBankLogo(WebModule.getValue(jsonObject, "bankLogo", ""));
                        card.setBankName(WebModule.getValue(jsonObject, "bankName", ""));
                        card.setCardNumber(WebModule.getValue(jsonObject, "bankCardNumber", ""));
                        card.setOrganization(WebModule.getValue(jsonObject, "organization", ""));
                        // Only the value 1 marks an installment card; 0, any other number or a
                        // missing key (default 0) gives false.
                        card.setInstallment(WebModule.getValue(jsonObject, "isInstallmentCard", 0) == 1 ? true : false);

                        bankCards.add(card);
                    }

                    if (isFirst) {
                        ui.progress.setVisibility(View.GONE);
                        ui.recyclerItem.setVisibility(View.VISIBLE);
                    } else {
                        ui.swipeRefreshLayout.setRefreshing(false);
                    }

                    // An empty result shows the not-found message instead of a blank list.
                    if (bankCards.size() == 0) {
                        ui.layoutMessage.setVisibility(View.VISIBLE);
                        ui.txtMessage.setText(G.resources.getString(R.string.card_not_found));
                    } else {
                        ui.layoutMessage.setVisibility(View.GONE);
                    }

                    // The whole list was rebuilt, so one full change notification follows.
                    adapter.notifyDataSetChanged();
                } else {
                    // A false result reuses onError with the server's message, so both failure
                    // paths restore the UI the same way.
                    onError(WebModule.getMessage(object), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {

                // On a pull-to-refresh failure the list stays as it was, the indicator stops and
                // the error shows as a toast.
                if (isFirst) {
                    // On a failed first load the list is shown again, behind the error text,
                    // holding whatever cards it held before.
                    ui.progress.setVisibility(View.GONE);
                    ui.recyclerItem.setVisibility(View.VISIBLE);
                    ui.layoutMessage.setVisibility(View.VISIBLE);
                    ui.txtMessage.setText(error);
                } else {
                    ui.swipeRefreshLayout.setRefreshing(false);
                    ((ActivityMain) activity).showToast(error);
                }
            }
        });
    }

    private void setupRecycler() {

        // The adapter wraps bankCards by reference, which is why getBankCards only needs
        // notifyDataSetChanged.
        adapter = new CardAdapter(bankCards);
        ui.recyclerItem.setHasFixedSize(true);
        ui.recyclerItem.setLayoutManager(new LinearLayoutManager(G.context));
        ui.recyclerItem.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnClicks() {

        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        ui.frameAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new screen's add callback reloads with isFirst true, so the full spinner
                // shows again after a card is added.
                FragmentAddBankCard fragmentAddBankCard = new FragmentAddBankCard();
                fragmentAddBankCard.setOnCardAddListener(new FragmentAddBankCard.OnCardAddListener() {
                    @Override
                    public void onAdd() {
                        getBankCards(true);
                    }
                });
                ActivityMain.openFragment(fragmentAddBankCard, true, "fragment_add_bank_card", null);
            }
        });
    }

    /**
     * Sets a different status bar colour from the one init applied when the screen opened.
     */
    @Override
    public void onDestroy() {

        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG3);

        super.onDestroy();
    }

    /**
     * The public view fields are not assigned here; they are left for UIHelper's constructor to
     * fill from the given view.
     */
    public class UI extends UIHelper {

        public ImageView imgBack;
        public SpinKitView progress;
        public RecyclerView recyclerItem;
        public SwipeRefreshLayout swipeRefreshLayout;
        public LinearLayout layoutMessage;
        public CustomTextView txtMessage;
        public FrameLayout frameAdd;

        public UI(View view) {
            super(view);
        }
    }

    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        private ArrayList<BankCard> data;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView imgLogo;
            public CustomTextView txtCardNumber;
            public CustomTextView txtType;
            public CustomTextView txtOrganization;

            ViewHolder(View v) {
                super(v);
                imgLogo = v.findViewById(R.id.imgLogo);
                txtCardNumber = v.findViewById(R.id.txtCardNumber);
                txtType = v.findViewById(R.id.txtType);
                txtOrganization = v.findViewById(R.id.txtOrganization);
            }
        }

        CardAdapter(ArrayList<BankCard> data) {
            // Keeps the caller's list rather than a copy, so changes the fragment makes show up
            // after a notify.
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view = G.inflater.inflate(R.layout.layout_item_bank_card, viewGroup, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, final int position) {

            // position indexes the shared list directly and is valid only while getItemCount still
            // matches its size.
            final BankCard card = data.get(position);

            // Bank logo paths are relative to the API host
            ImageHelper.loadImage(Url.BASE_URL_IMAGE + card.getBankLogo(), vh.imgLogo, R.drawable.transparent);
            vh.txtCardNumber.setText(HelperString.formatBankCard(card.getCardNumber()));
            // The label text is chosen by the installment flag alone.
            vh.txtType.setText(card.isInstallment() ? "کارت سازمانی" : "کارت بانکی" );
            final String organization = card.getOrganization();
            // The fixed prefix is passed separately from the full text along with a colour; an
            // empty organization leaves only the prefix.
            vh.txtOrganization.setText(HelperString.getSpannable("قابل استفاده برای ", "قابل استفاده برای " + organization, R.color.colorB6));
        }

        @Override
        public int getItemCount() {
            // Read live from the shared list, so the count follows every refill.
            return data.size();
        }
    }
}
