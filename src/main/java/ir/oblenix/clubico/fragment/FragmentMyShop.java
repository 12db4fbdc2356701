/*
 * Shows one club's products as a two-column grid and lets the user pick products into a shopping
 * bag. The grid loads page by page from the web service. init runs half a second after the view is
 * inflated; it reads the club, binds the adapter to the shared products list and starts the first
 * load. Pull-to-refresh and the debounced search box both restart the list through setDefault and
 * getProducts. The adapter asks for the next page when it binds the last row and adds picked
 * products to selectedProducts, whose size drives the bag counter and the sliding bag button that
 * opens DialogShoppingBag.
 */
package ir.oblenix.clubico.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogShoppingBag;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.model.Product;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMyShop extends FragmentBase {

    private UI ui;
    private ProductAdapter adapter;
    /**
     * Backing list of the adapter, which keeps this same reference, so it is only cleared and
     * appended in place by setDefault and getProducts; replacing it would leave the grid showing
     * the old list.
     */
    private ArrayList<Product> products = new ArrayList<>();
    /**
     * Items here are the same objects as in products, so a count set on one shows in both; a reload
     * puts these objects back in place of the new ones with their ids. A product enters this list at
     * most once, because the add button ignores products whose count is already above zero.
     */
    private ArrayList<Product> selectedProducts = new ArrayList<>();

    /**
     * Read from the "club" argument in init; its id selects the products to load, its name heads
     * the title, and it is handed on to the bag dialog.
     */
    private Club club;

    /**
     * Debounce flag for the search box. Each edit clears it and afterTextChanged sets it again;
     * edits counts the edits, so only the timer of the last edit within the delay triggers a load.
     */
    private boolean isTypingEnd = true;
    private int edits = 0;

    /**
     * Rows asked for per request. A reply with fewer rows marks the last page: with 20 per page, a
     * reply of 7 rows sets isLastPage, so binding the last row loads nothing more.
     */
    private int pageSize = 20;
    /**
     * Next page number to request, starting at 1; setDefault puts it back to 1 and each successful
     * answer moves it on by one.
     */
    private int page = 1;
    /**
     * True from the moment a request is sent until its answer or error is handled; refresh and
     * paging check it so a second request is not started meanwhile.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Counts the resets of the list, so the answer to a request sent before the last reset (a page
     * of an older search) is dropped instead of being added to the new list.
     */
    private int resets = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_shop, container, false);

        ui = new UI(view);

        // The bag button starts hidden; showNextButton then sees an empty selection and runs the
        // exit animation, so the button stays out of view.
        ui.frameShoppingBag.setVisibility(View.INVISIBLE);
        showNextButton();

        // init, and with it the first load, runs on the shared handler half a second after
        // onCreateView has returned the view.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        return view;
    }

    /**
     * Slides the bag button in when at least one product is picked and out when none is. If the
     * button is already visible the enter animation is skipped, so the repeated calls from every
     * row bind don't restart it. The enter animation is posted to the view's queue rather than
     * started at once; the exit animation marks the button INVISIBLE when it ends.
     */
    private void showNextButton(){
        if(selectedProducts.size() > 0){
            if(ui.frameShoppingBag.getVisibility() == View.VISIBLE){
                return;
            }
            ui.frameShoppingBag.post(new Runnable() {
                @Override
                public void run() {
                    startYEnterAnimation(500, ui.frameShoppingBag, null, false, 1);
                }
            });
        }else{
            startYExitAnimation(500, ui.frameShoppingBag, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ui.frameShoppingBag.setVisibility(View.INVISIBLE);
                }
            }, false);
        }
    }

    private void init(){
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        if(getArguments() != null && getArguments().containsKey("club")){
            club = (Club) getArguments().getSerializable("club");
        }

        ui.txtTitle.setText("فروشگاه " + club.getName());

        // The adapter must exist before getProducts runs, because the answer calls
        // adapter.notifyDataSetChanged.
        setupRecycler();

        getProducts(true);

        ui.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a pull-to-refresh while a load is marked in progress, so two loads
                // cannot append to the same list; that load's answer stops the indicator.
                if(isLoading){
                    return;
                }
                // Clears the list and bumps resets so any answer still on its way is dropped, then
                // asks for page 1 with the swipe indicator instead of the full-screen spinner.
                setDefault();
                adapter.notifyDataSetChanged();
                ui.swipeRefreshLayout.setRefreshing(true);
                getProducts(false);
            }
        });

        ui.edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isTypingEnd = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isTypingEnd = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                isTypingEnd = true;
                // Sequence number of this edit: typing three letters quickly gives edits 1, 2 and
                // 3, and only the timer holding 3 still finds edit == edits when it fires a second
                // later.
                final int edit = ++edits;

                // Waits 1000 ms after the last edit. If no further edit has come by then, one
                // load runs, and the flag is reset so the same pending runnable cannot fire twice.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isTypingEnd && edit == edits){
                            //get product
                            getProducts(true);
                            isTypingEnd = false;
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Resets paging to an empty first page. selectedProducts is left alone, so picks survive a
     * search or refresh and are matched back by id when their products arrive again.
     */
    private void setDefault(){
        products.clear();
        resets++;
        isLastPage = false;
        page = 1;
    }

    /**
     * Loads the next page of the club's products for the search text and appends it. With
     * showLoading the list starts again from page 1 behind the spinner; otherwise it is a paged or
     * refresh load. Every load stops the refresh spinner. A page shorter than pageSize is the last.
     */
    private void getProducts(final boolean showLoading){
        // A full reload resets the list here, so the request below asks for page 1.
        if(showLoading){
            setDefault();
            ui.progress.setVisibility(View.VISIBLE);
            ui.recyclerItem.setVisibility(View.GONE);
            ui.layoutMessage.setVisibility(View.GONE);
        }
        isLoading = true;
        // Snapshot of resets for this request. For example, a search for "a" is sent with reset 1;
        // the user then types "ab", setDefault makes resets 2, and the late "a" page is discarded.
        final int reset = resets;
        // The search text is read when the request is sent and trimmed, so leading or trailing
        // spaces don't change the query.
        WebModule.getProducts(page, pageSize, club.getId(), ui.edtSearch.getText().toString().trim(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if(reset != resets){
                    return;
                }
                isLoading = false;
                if(WebModule.getValue(response, "result", false)){
                    // The rows sit in the first element of the data array. Missing parts fall back
                    // to empty objects, which gives zero rows, and zero is below pageSize, so the
                    // list is marked as ended.
                    JSONObject data = WebModule.getValue(WebModule.getValue(response, "data", new JSONArray()), 0, new JSONObject());
                    JSONArray rows = WebModule.getValue(data, "rows", new JSONArray());
                    if(rows.length() < pageSize){
                        isLastPage = true;
                    }
                    for(int i=0; i<rows.length(); i++){
                        JSONObject item = WebModule.getValue(rows, i, new JSONObject());
                        Product product = new Product();
                        // Missing fields default to id -1, an empty name, price "0" and stock 0.
                        product.setId(WebModule.getValue(item, "id", -1));
                        product.setName(WebModule.getValue(item, "name", ""));
                        product.setPrice(WebModule.getValue(item, "price", "0"));
                        product.setStock(WebModule.getValue(item, "stock", 0));
                        for(Product selected : selectedProducts){
                            if(selected.getId() == product.getId()){
                                product = selected;
                            }
                        }
                        products.add(product);
                    }
                    // page moves on only after a successful answer, so a failed page is requested
                    // again the next time paging is triggered.
                    page++;
                    ui.progressPagingList.setVisibility(View.GONE);
                    if(showLoading){
                        ui.progress.setVisibility(View.GONE);
                        ui.recyclerItem.setVisibility(View.VISIBLE);
                    }
                    ui.swipeRefreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }else{
                    // A reply whose result is false goes through the same error path, carrying the
                    // server's message.
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                if(reset != resets){
                    return;
                }
                isLoading = false;
                ui.progressPagingList.setVisibility(View.GONE);
                ui.swipeRefreshLayout.setRefreshing(false);
                // Only a full reload shows the error in place of the list; a failed paging or
                // refresh load keeps the current rows and just hides its indicators.
                if(showLoading){
                    ui.progress.setVisibility(View.GONE);
                    ui.layoutMessage.setVisibility(View.VISIBLE);
                    ui.txtMessage.setText(error);
                }
            }
        });
    }

    /**
     * Two-column grid whose adapter reads the products list directly, so list changes appear after
     * notifyDataSetChanged.
     */
    private void setupRecycler(){
        adapter = new ProductAdapter(products);
        ui.recyclerItem.setHasFixedSize(true);
        ui.recyclerItem.setLayoutManager(new GridLayoutManager(G.context, 2));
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

        ui.imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar slides in first; focus and the soft keyboard are requested only
                // once the animation has ended.
                startXFadeEnterAnimation(0, ui.layoutSearch, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ui.edtSearch.requestFocus();
                        HelperScreen.showSoftKeyboard(ui.edtSearch);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }, true);
            }
        });

        ui.imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the search watcher, so a second after the last edit the
                // list reloads for an empty search.
                ui.edtSearch.setText("");
                HelperScreen.hideSoftKeyboard(ui.edtSearch);
                startXFadeExitAnimation(0, ui.layoutSearch, null, true);
            }
        });

        ui.frameShoppingBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShoppingBag();
            }
        });

        ui.txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShoppingBag();
            }
        });
    }

    /**
     * Opens the bag dialog with the picked products and the club. When the dialog reports a
     * change, the grid is redrawn, which also refreshes the counter through each row bind, and the
     * bag button is shown or hidden for the new selection size.
     */
    private void showShoppingBag(){
        DialogShoppingBag dialog = new DialogShoppingBag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("products", selectedProducts);
        bundle.putSerializable("club", club);
        dialog.setArguments(bundle);

        dialog.setOnSelectedProductChangeListener(new DialogShoppingBag.OnSelectedProductChangeListener() {
            @Override
            public void onChanged() {
                //update selected list
                adapter.notifyDataSetChanged();
                showNextButton();
            }
        });

        dialog.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogShoppingBag");
    }

    /**
     * Shows how many distinct products are picked, not the sum of their counts; the counter is
     * hidden at zero.
     */
    private void updateShoppingBagCount(){
        ui.txtCount.setText("" + selectedProducts.size());
        if(selectedProducts.size() > 0){
            ui.txtCount.setVisibility(View.VISIBLE);
        }else{
            ui.txtCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * View holder for the fragment; nothing in this class assigns the fields, so their values come
     * from what UIHelper does with the view passed in.
     */
    public class UI extends UIHelper {
        public SwipeRefreshLayout swipeRefreshLayout;
        public RecyclerView recyclerItem;
        public ImageView imgBack;
        public ImageView imgSearch;
        public CustomTextView txtTitle;
        public SpinKitView progress;
        public CustomTextView txtMessage;
        public LinearLayout layoutMessage;
        public SpinKitView progressPagingList;
        public LinearLayout layoutSearch;
        public ImageView imgClear;
        public CustomEditText edtSearch;
        public FrameLayout frameShoppingBag;
        public CardView cardShoppingBag;
        public CustomTextView txtCount;
        public CustomTextView txtNext;

        public UI(View view) {
            super(view);
        }
    }

    /**
     * Grid adapter over the fragment's products list. It reads and changes the fragment's
     * selection and paging state directly, which ties it to this fragment instance.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        private ArrayList<Product> data;

        ProductAdapter(ArrayList<Product> data) {
            this.data = data;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout frameAdd;
            public CardView cardProduct;
            public ImageView imgProduct;
            public ImageView imgAdd;
            public CustomTextView txtCount;
            public CustomTextView txtName;
            public CustomTextView txtPrice;

            ViewHolder(View view) {
                super(view);
                this.frameAdd = view.findViewById(R.id.frameAdd);
                this.cardProduct = view.findViewById(R.id.cardProduct);
                this.imgProduct = view.findViewById(R.id.imgProduct);
                this.imgAdd = view.findViewById(R.id.imgAdd);
                this.txtCount = view.findViewById(R.id.txtCount);
                this.txtName = view.findViewById(R.id.txtName);
                this.txtPrice = view.findViewById(R.id.txtPrice);
            }
        }

        @Override
        public ProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = G.inflater.inflate(R.layout.layout_item_product, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ProductAdapter.ViewHolder holder, final int position) {
            final Product product = data.get(position);

            holder.txtName.setText(product.getName());
            holder.txtPrice.setText(HelperString.formatPrice(product.getPrice()));

            // A picked row shows its count on a red circle. An unpicked row shows the plus icon on
            // white, with the count text preset to "1" for the first tap.
            if(product.getCount() > 0){
                holder.frameAdd.setBackgroundResource(R.drawable.circle_red);
                holder.txtCount.setText(product.getCount() + "");
                holder.imgAdd.setVisibility(View.INVISIBLE);
                holder.txtCount.setVisibility(View.VISIBLE);
            }else{
                holder.frameAdd.setBackgroundResource(R.drawable.circle_white);
                holder.txtCount.setText("1");
                holder.imgAdd.setVisibility(View.VISIBLE);
                holder.txtCount.setVisibility(View.INVISIBLE);
            }

            // Every bind refreshes the bag counter and button, so they follow changes made in the
            // bag dialog once the grid is redrawn.
            updateShoppingBagCount();
            showNextButton();

            // Binding the last row loads the next page, as in the club lists.
            if(position == data.size() - 1 && !isLoading && !isLastPage){
                ui.progressPagingList.setVisibility(View.VISIBLE);
                getProducts(false);
            }

            holder.frameAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap adds a product only while its count is zero; later taps do nothing.
                    // The row is redrawn in place here instead of through a notify call.
                    if(product.getCount() > 0){
                        return;
                    }
                    holder.frameAdd.setBackgroundResource(R.drawable.circle_red);
                    holder.txtCount.setText("1");
                    holder.imgAdd.setVisibility(View.INVISIBLE);
                    holder.txtCount.setVisibility(View.VISIBLE);
                    product.setCount(1);
                    selectedProducts.add(product);
                    updateShoppingBagCount();
                    showNextButton();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
