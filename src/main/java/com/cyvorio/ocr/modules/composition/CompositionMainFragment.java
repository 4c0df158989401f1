/*
 * Runs the composition-materials home screen: a scrolling list of materials whose header holds the
 * avatar, grade label, a banner, shortcut entries, a category filter strip and a search bar, with
 * a second filter strip and search bar pinned at the top once the header's bar reaches the status
 * bar. The first time the fragment is shown it fetches the mind-map info, which supplies the
 * banner and the category keywords and then starts the material search for the current grade.
 * Later visits rerun the search unless a detail, share or grade dialog set skipNextRefresh. Task
 * ids passed to loadData are matched in onProcess, which builds and sends the HTTP request, and in
 * onGet, which applies the result to the views. Grade and collection access follow the account
 * service's user, through an account listener and profile-change broadcasts.
 */
package com.cyvorio.ocr.modules.composition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.image.view.CircleImageAware;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.ImageLoader;
import com.solsabex.framework.utils.ThreadUtil;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.adapter.MaterialCategoryAdapter;
import com.cyvorio.ocr.modules.composition.adapter.MaterialSearchAdapter;
import com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog;
import com.cyvorio.ocr.modules.composition.dialog.MaterialShareFragment;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.ocr.modules.model.OnlineXmindInfo;
import com.cyvorio.ocr.modules.model.SearchResult;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeGradeDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.NewChangeGradeDialog;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.commons.widgets.RoundCornerImageAware;
import com.cyvorio.rc.ocr.CompositionShootFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.rc.ocr.composition.CompositionShareFragment;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class CompositionMainFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    /**
     * Task ids matched in onProcess and onGet; the collect and cancel-collect tasks carry the
     * tapped MaterialInfo as their first param.
     */
    private static final int REQUEST_SEARCH_MATERIAL = 10;
    private static final int REQUEST_COLLECT_MATERIAL = 11;
    private static final int REQUEST_CANCEL_COLLECT_MATERIAL = 12;
    private static final int REQUEST_USER_INFO = 13;
    private static final int REQUEST_SEARCH_XMIND = 14;

    /**
     * Views of the pinned bar in the fragment layout; the list header inflated in
     * onViewCreatedImpl has its own views with the same ids, which are looked up separately on the
     * header view.
     */
    @AttachViewId(R.id.ll_search)
    LinearLayout searchLayout;
    @AttachViewId(R.id.layout_input)
    LinearLayout inputLayout;
    @AttachViewId(R.id.rv_filter)
    RecyclerView filterList;
    @AttachViewId(R.id.et_input)
    TextView inputText;
    @AttachViewId(R.id.rv_result)
    RecyclerView resultList;

    /**
     * Views inside the list header item, found with findViewById on the inflated header rather
     * than bound by annotation.
     */
    private ImageView headImage;
    private TextView gradeText;
    private ImageView bannerImage;
    private RecyclerView headerFilterList;
    private TextView headerInputText;
    private View newBadge;

    /**
     * Screen Y at which the search bar counts as pinned: the status bar height, computed once when
     * the class loads.
     */
    private static final int searchBarStickyY = ScreenUtils.getStatusBarHeight();

    private MaterialCategoryAdapter filterAdapter;
    private MaterialSearchAdapter materialAdapter;
    /**
     * One-based grade, read as index grade - 1 into the grade names and sent with each search;
     * values below 1 from the user data are raised to 1.
     */
    private int grade = 1;
    /**
     * Null until the mind-map request returns; setVisibleToUser uses null to fetch it first
     * instead of searching.
     */
    private OnlineXmindInfo xmindInfo;
    /**
     * Last search result; filterByType builds its lists from it, so category filtering needs no
     * request.
     */
    private SearchResult materialListData;

    /**
     * Last measured screen Y of the header's search bar; it keeps its previous value while the
     * header item is not bound.
     */
    private int searchBarScreenY;
    /**
     * Set when a tap on the header search bar starts a scroll; the idle scroll state then opens
     * the search page and clears it.
     */
    private boolean openSearchPending;

    /**
     * First visible position and left pixel offset of whichever filter strip last came to rest,
     * copied onto the other strip when a drag begins so both strips show the same place.
     */
    private int savedFirstPosition;
    private int savedFirstOffset;

    /**
     * True when the user's role is 1; decides whether the collection opens directly and whether a
     * grade change is first saved on the server.
     */
    private boolean hasCollection;
    /**
     * Supplied through setLoginChecker and passed on to the book and shoot pages as well as used
     * by openCollect.
     */
    private LogoutResultListener cacheCallback;
    /**
     * Set before opening a detail, share or grade dialog so the next visible call keeps the list
     * instead of reloading it; setVisibleToUser clears it after skipping once.
     */
    private boolean skipNextRefresh;

    @SystemService("com.knownbox.ocr_login_service")
    private AccountService loginService;

    /**
     * User read once in onCreateImpl; onViewCreatedImpl binds the header from it before any
     * listener update arrives.
     */
    private UserItem cachedUserInfo;

    /**
     * Registers the account listener, removed again in onDestroyImpl, and seeds hasCollection and
     * grade from the current user; with no user the grade keeps its default 1. A stored grade of 0
     * or below becomes 1, so grade - 1 is never negative in bindHeader.
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        loginService.getListeners().addListener(userInfoListener);
        cachedUserInfo = loginService.getUser();
        if (cachedUserInfo != null) {
            hasCollection = cachedUserInfo.role == 1;
            grade = cachedUserInfo.grade;
        } else {
            hasCollection = false;
        }
        if (grade < 1) {
            grade = 1;
        }
    }

    /**
     * Does nothing until the fragment is initialised and visible. The first visible call fetches
     * the mind-map info, whose handler in onGet then runs the search; later calls rerun the search
     * and reset the category selection, except directly after a screen that set skipNextRefresh.
     */
    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        if (!isInited() || !visible) {
            return;
        }
        if (xmindInfo == null) {
            loadData(REQUEST_SEARCH_XMIND, 2);
            return;
        }
        // Consumes the flag so exactly one return is skipped.
        if (skipNextRefresh) {
            skipNextRefresh = false;
            return;
        }

        loadData(REQUEST_SEARCH_MATERIAL, 2);
        if (filterAdapter != null) {
            filterAdapter.resetSelection();
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.composition_main_layout, null);
    }

    /**
     * Wires the list: material adapter with its click handlers, the header with shortcuts and
     * search bar, both horizontal filter strips and a footer. The header views must be assigned
     * here before bindHeader runs and before onGet fills the banner and the filter strips.
     */
    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        inputLayout.setOnClickListener(this);

        resultList.addOnScrollListener(resultScrollListener);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        materialAdapter = new MaterialSearchAdapter();
        materialAdapter.setEnableLoadMore(false);
        materialAdapter.setOnClickListener(new MaterialSearchAdapter.MaterialClickListener() {
            @Override
            public void onItemClick(MaterialInfo info) {
                // Keeps setVisibleToUser from reloading the list when the user comes back from the
                // detail; type 1 items are compositions, the rest open as idiom details.
                skipNextRefresh = true;
                if (info.type == 1) {
                    openCompositionDetail(info.id);
                } else {
                    openIdiomDetail(info);
                }
            }

            @Override
            public void onShareClick(MaterialInfo info) {
                skipNextRefresh = true;
                openMaterialShare(info);
            }

            // Only the request is sent here; the local collected flag is flipped in onGet once the
            // request has returned.
            @Override
            public void onCollectClick(MaterialInfo info) {
                if (info.collected) {
                    loadData(REQUEST_CANCEL_COLLECT_MATERIAL, 2, info);
                } else {
                    loadData(REQUEST_COLLECT_MATERIAL, 2, info);
                }
            }
        });

        View headerView = View.inflate(getContext(), R.layout.composition_main_header, null);
        headImage = (ImageView) headerView.findViewById(R.id.iv_head);
        gradeText = (TextView) headerView.findViewById(R.id.tv_grade);
        bannerImage = (ImageView) headerView.findViewById(R.id.iv_banner);
        headerFilterList = (RecyclerView) headerView.findViewById(R.id.rv_filter);
        headerInputText = (TextView) headerView.findViewById(R.id.et_input);
        newBadge = headerView.findViewById(R.id.iv_study_new);
        // The badge shows until the mind-map entry is tapped once, which stores false under the
        // same key.
        if (AppPrefs.getBoolean("THINK_MAP_NEW_FLAG", true)) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
        gradeText.setOnClickListener(this);
        bannerImage.setOnClickListener(this);
        headerView.findViewById(R.id.layout_to_thinkmap).setOnClickListener(this);
        headerView.findViewById(R.id.layout_to_book).setOnClickListener(this);
        headerView.findViewById(R.id.layout_to_collect).setOnClickListener(this);
        headerView.findViewById(R.id.layout_to_edit).setOnClickListener(this);

        View headerInputLayout = headerView.findViewById(R.id.layout_input);
        headerInputLayout.setBackgroundResource(R.drawable.bg_corner_22_eaeaea);
        headerInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Scroll the header's search bar up to the pinned position before opening the search page
                if (searchBarScreenY == searchBarStickyY) {
                    openSearch();
                } else {
                    // Example: a bar measured at Y 600 with a sticky Y of 72 scrolls the list by
                    // 528 pixels, bringing the bar to the pinned spot; the idle callback then sees
                    // the flag and opens the search page.
                    openSearchPending = true;
                    resultList.smoothScrollBy(0, searchBarScreenY - searchBarStickyY);
                }
            }
        });

        // getSearchBarScreenY looks for the search bar in the item at adapter position 0, which is
        // the header added here.
        bindHeader(cachedUserInfo);
        materialAdapter.addHeaderView(headerView);
        resultList.setAdapter(materialAdapter);

        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        headerFilterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Both strips share one listener, so whichever settles last writes the saved position.
        filterList.addOnScrollListener(filterScrollListener);
        headerFilterList.addOnScrollListener(filterScrollListener);

        View footerView = View.inflate(getContext(), R.layout.composition_main_footer, null);
        materialAdapter.addFooterView(footerView);
    }

    /**
     * Shows the user's avatar when present, otherwise the default image. The grade label reads the
     * field grade, not item.grade, so callers set the field first; for example grade 3 reads
     * GRADE_NAMES[2].
     */
    private void bindHeader(UserItem item) {
        if (item != null && !TextUtils.isEmpty(item.headPhoto)) {
            ImageLoader.getInstance().display(item.headPhoto, new CircleImageAware(headImage), R.drawable.default_headphoto_login);
        } else {
            headImage.setImageResource(R.drawable.default_headphoto_login);
        }
        String[] gradeNames = NewChangeGradeDialog.GRADE_NAMES;
        String grade = gradeNames[this.grade - 1];
        gradeText.setText(grade);
    }

    /**
     * Compositions (type 1) are shared as title and content strings through
     * CompositionShareFragment; other types pass the whole MaterialInfo to MaterialShareFragment.
     */
    private void openMaterialShare(MaterialInfo info) {
        BaseUIFragment fragment;
        Bundle args = new Bundle();
        if (info.type == 1) {
            args.putString("composition_title", info.title);
            args.putString("composition_content", info.content);
            fragment = newFragment(getActivity(), CompositionShareFragment.class);
        } else {
            args.putSerializable("materialInfo", info);
            fragment = newFragment(getActivity(), MaterialShareFragment.class);
        }
        fragment.setArguments(args);
        showPopFragment(fragment);
    }

    private void openCompositionDetail(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("composition_id", id);
        showFragment(OcrCompositionDetailFragment.class, bundle);
    }

    /**
     * Opens the idiom detail as a bottom dialog with the material as a serialized argument.
     */
    private void openIdiomDetail(MaterialInfo info) {
        Bundle args = new Bundle();
        args.putSerializable("materialInfo", info);
        IdiomDetailDialog dialog = (IdiomDetailDialog) FrameDialog.showBottomWithArgs(getActivity(), IdiomDetailDialog.class, 0, args);
        dialog.show(this);
    }

    /**
     * Moves a filter strip to the saved first position and pixel offset, giving it the other
     * strip's scroll state. Example: position 3 with offset -40 puts item 3 first with 40 pixels
     * cut off at the left edge.
     */
    private void restoreScrollPosition(RecyclerView list) {
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        lm.scrollToPositionWithOffset(savedFirstPosition, savedFirstOffset);
    }

    /**
     * Measures the header search bar's screen Y while the header (adapter position 0) is bound and
     * caches it in the field. Once the header is scrolled away the holder is null and 0 is
     * returned, which onScrolled treats as pinned.
     */
    private int getSearchBarScreenY() {
        RecyclerView.ViewHolder holder = resultList.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            int[] outLocation = new int[2];
            View searchEntryLayout = holder.itemView.findViewById(R.id.ll_search);
            searchEntryLayout.getLocationOnScreen(outLocation);
            searchBarScreenY = outLocation[1];
            return outLocation[1];
        }
        return 0;
    }

    private RecyclerView.OnScrollListener filterScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        // Only the resting state is recorded, so positions during a fling are not saved; getLeft
        // is zero or negative when the first item is partly scrolled off.
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            View child = lm.getChildAt(0);
            if (child != null) {
                savedFirstOffset = child.getLeft();
                savedFirstPosition = lm.getPosition(child);
            }
        }
    };

    private RecyclerView.OnScrollListener resultScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Show the pinned search bar once the header's search bar reaches it
            int searchBarY = getSearchBarScreenY();
            // Example: with a status bar of 72 pixels, a bar at Y 300 hides the pinned copy, while
            // Y 72 or less, or 0 for an unbound header, shows it.
            if (searchBarY <= searchBarStickyY) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Remeasures at rest so the header tap handler compares an up-to-date Y; after the
            // smooth scroll that handler started, this is where the search page opens.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                getSearchBarScreenY();
                if (openSearchPending) {
                    openSearchPending = false;
                    openSearch();
                }
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // A drag is starting: if the pinned bar is shown, the header strip may scroll back
                // into view, so it takes the saved position; otherwise the pinned strip is aligned
                // before it can appear.
                if (searchLayout.isShown()) {
                    restoreScrollPosition(headerFilterList);
                } else {
                    restoreScrollPosition(filterList);
                }
            }
        }
    };

    /**
     * Builds and sends the request for each task id and returns the parsed result, which arrives
     * in onGet with the same params; unknown ids fall through to the base class.
     */
    @Override
    public HttpResult onProcess(int taskId, int resultId, Object... params) {
        if (REQUEST_SEARCH_MATERIAL == taskId) {
            // The search always sends an empty keyword with the current grade.
            ApiRequest apiRequest = OcrApi.buildSearchSourceMaterialRequest("", grade);
            return new HttpRequest<>().post(apiRequest.url, apiRequest.params, new SearchResult());
        }
        if (REQUEST_COLLECT_MATERIAL == taskId) {
            MaterialInfo material = (MaterialInfo) params[0];
            ApiRequest apiRequest;
            if (material.type == 1) {
                // A composition is collected with at most the first 30 characters of its content;
                // a 100-character text sends characters 0 to 29.
                String content = material.content.length() > 30 ? material.content.substring(0, 30) : material.content;
                apiRequest = OcrApi.buildCollectCompositionRequest(material.id, material.title, content, material.tagsJson);
            } else {
                apiRequest = OcrApi.buildCollectSourceMaterialRequest(material.id, material.type, material.title, material.content, material.source);
            }
            return new HttpRequest<>().post(apiRequest.url, apiRequest.params, new CompositionInfo());
        }
        if (REQUEST_CANCEL_COLLECT_MATERIAL == taskId) {
            MaterialInfo material = (MaterialInfo) params[0];
            ApiRequest apiRequest;
            if (material.type == 1) {
                apiRequest = OcrApi.buildDeleteCollectCompositionRequest(material.id);
            } else {
                // Source material is removed through a JSON array of id|type strings, here with
                // one entry, such as ["42|2"] for id 42 of type 2.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(material.id + "|" + material.type);
                apiRequest = OcrApi.buildDeleteCollectSourceMaterialRequest(jsonArray.toString());
            }
            return new HttpRequest<>().post(apiRequest.url, apiRequest.params, new CompositionInfo());
        }
        if (REQUEST_SEARCH_XMIND == taskId) {
            return new HttpRequest<>().get(OcrApi.getXmindUrl(), new OnlineXmindInfo());
        }
        if (REQUEST_USER_INFO == taskId) {
            // Sends the grade already changed by the grade dialog, together with the login
            // identity, so the server profile takes the new grade.
            String url = OcrApi.getUpdateRoleInfoUrl();
            JSONObject jsonObject = null;
            try {
                jsonObject = OcrApi.buildCommonParamsJson();
                jsonObject.put("identity", LoginHelper.getLoginInfo().identity);
                jsonObject.put("grade", grade);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            return new HttpRequest<>().post(url, jsonObject.toString(), new UserInfoResponse());
        }
        return super.onProcess(taskId, resultId, params);
    }

    @Override
    public void onGet(int taskId, int resultId, HttpResult result, Object... params) {
        super.onGet(taskId, resultId, result, params);
        // The mind-map info fills the banner and gives both filter strips one shared adapter, so a
        // selection shows in both, and only then starts the material search.
        if (REQUEST_SEARCH_XMIND == taskId) {
            xmindInfo = (OnlineXmindInfo) result;
            if (!TextUtils.isEmpty(xmindInfo.photo)) {
                ImageLoader.getInstance().display(xmindInfo.photo, new RoundCornerImageAware(bannerImage, DimenUtils.dpToPx(13.0F)),
                        R.drawable.bg_corner_13_eaeaea);
            }
            filterAdapter = new MaterialCategoryAdapter(getContext(), xmindInfo.keywords);
            filterAdapter.setListener(filterClickListener);
            filterList.setAdapter(filterAdapter);
            headerFilterList.setAdapter(filterAdapter);
            loadData(REQUEST_SEARCH_MATERIAL, 2);
        } else if (REQUEST_COLLECT_MATERIAL == taskId || REQUEST_CANCEL_COLLECT_MATERIAL == taskId) {
            MaterialInfo material = (MaterialInfo) params[0];
            material.collected = !material.collected;
            materialAdapter.notifyDataSetChanged();
        } else if (REQUEST_SEARCH_MATERIAL == taskId) {
            materialListData = (SearchResult) result;
            headerInputText.setText(materialListData.text);
            inputText.setText(materialListData.text);
            // An empty result leaves the previous list on screen while the search text still
            // updates.
            if (!materialListData.materials.isEmpty()) {
                materialAdapter.setNewData(materialListData.materials);
            }
        } else {
            // After the server replies, any returned user info is stored as the login info, then
            // the list reloads for the new grade with the category selection reset.
            if (REQUEST_USER_INFO == taskId) {
                UserInfoResponse response = (UserInfoResponse) result;
                if (response != null && response.userInfo != null) {
                    LoginHelper.setLoginInfo(response.userInfo);
                }
                loadData(REQUEST_SEARCH_MATERIAL, 2);
                if (filterAdapter != null) {
                    filterAdapter.resetSelection();
                }
            }
        }
    }

    /**
     * Type 0 shows every material from the last search using the same list instance; any other
     * type filters into a new list. Example: types [1, 2, 1] with type 1 keep the first and third
     * items. Does nothing before the first search returns.
     */
    private void filterByType(int type) {
        if (materialListData == null || materialListData.materials == null) {
            return;
        }
        List<MaterialInfo> infoList;
        if (type == 0) {
            infoList = materialListData.materials;
        } else {
            infoList = new ArrayList<>();
            for (MaterialInfo info : materialListData.materials) {
                if (info.type == type) {
                    infoList.add(info);
                }
            }
        }
        materialAdapter.setNewData(infoList);
    }

    private void openCollect() {
        // Users without role 1 go through cacheCallback, and the collection opens only if the
        // signed-in user's role is 1 when it calls back (read from the account service, as the
        // listener updates hasCollection only in a later post); with no callback set, the click
        // does nothing.
        if (hasCollection) {
            showFragment(CompositionCollectFragment.class, null);
        } else if (cacheCallback != null) {
            cacheCallback.onLogoutResult(new LogoutStartListener() {
                @Override
                public void onLogoutStart() {
                    UserItem user = loginService.getUser();
                    if (user != null && user.role == 1) {
                        showFragment(CompositionCollectFragment.class, null);
                    }
                }
            }, "firstLoadingCompositionCollect");
        }
    }

    /**
     * Passes the grade and mind-map info to the search page, marking only the first keyword
     * selected on the shared info object before it goes; the page opens without a transition
     * animation.
     */
    private void openSearch() {
        Bundle bundle = new Bundle();
        bundle.putInt("grade", grade);
        bundle.putSerializable("OnlineXmindUrlInfo", xmindInfo);
        if (xmindInfo != null && xmindInfo.keywords != null) {
            for (int i = 0; i < xmindInfo.keywords.size(); i++) {
                xmindInfo.keywords.get(i).selected = (i == 0);
            }
        }

        CompositionSearchFragment fragment = (CompositionSearchFragment) newFragment(getContext(), CompositionSearchFragment.class);
        fragment.setArguments(bundle);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);
        showFragment(fragment);
    }

    /**
     * Handles the header shortcuts, grade label, banner and the pinned search bar; the header's
     * own search bar has a separate handler that scrolls first.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.layout_to_book:
                showFragment(((CompositionBookFragment) newFragment(getContext(), CompositionBookFragment.class))
                        .setLoginChecker(cacheCallback));
                break;
            case R.id.layout_to_collect:
                openCollect();
                break;
            case R.id.layout_to_edit:
                openShoot();
                break;
            case R.id.layout_to_thinkmap:
                if (newBadge.isShown()) {
                    newBadge.setVisibility(View.GONE);
                    AppPrefs.putBoolean("THINK_MAP_NEW_FLAG", false);
                }
                showFragment(ThinkMapFragment.class, null);
                break;
            case R.id.layout_input:
                openSearch();
                break;
            case R.id.tv_grade:
                showChangeGradeDialog();
                break;
            case R.id.iv_banner:
                // The banner does nothing until mind-map info with a non-empty URL has loaded.
                if (xmindInfo != null && !TextUtils.isEmpty(xmindInfo.url)) {
                    Bundle args = new Bundle();
                    args.putString("weburl", ApiUrls.buildUrlWithParams(xmindInfo.url, new NameValuePair[0]));
                    args.putString(WebFragment.TITLE, "思维导图作文");
                    WebFragment webFragment = (WebFragment) WebFragment.newFragment(getActivity(), WebFragment.class);
                    webFragment.setArguments(args);
                    showFragment(webFragment);
                }
                break;
        }
    }

    /**
     * Opens the shooting page with shot_is_ch_type set to 1 and the checker from setLoginChecker.
     */
    private void openShoot() {
        CompositionShootFragment fragment = (CompositionShootFragment) newFragment(getContext(), CompositionShootFragment.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shot_is_ch_type", 1);
        fragment.setArguments(bundle);
        fragment.setLoginChecker(cacheCallback);
        showFragment(fragment);
    }

    /**
     * Sets skipNextRefresh so returning from the dialog does not reload; the reload is driven by
     * the selection instead. Choosing the current grade does nothing. Role-1 users first save the
     * grade on the server and reload after its reply; others reload at once with the local grade.
     */
    private void showChangeGradeDialog() {
        skipNextRefresh = true;
        Bundle bundle = new Bundle();
        bundle.putInt("grade", grade);
        ChangeGradeDialog dialog = (ChangeGradeDialog) FrameDialog.showBottomWithArgs(getActivity(), ChangeGradeDialog.class, 0, bundle);
        dialog.setOnGradeSelectedListener(new ChangeGradeDialog.OnGradeSelectedListener() {
            @Override
            public void onGradeSelected(int selectedIndex) {
                if (grade == selectedIndex) { //同一个年级，不处理
                    return;
                }
                grade = selectedIndex;
                String[] gradeNames = NewChangeGradeDialog.GRADE_NAMES;
                String grade = gradeNames[CompositionMainFragment.this.grade - 1];
                gradeText.setText(grade);

                if (hasCollection) {
                    loadData(REQUEST_USER_INFO, 2, String.valueOf(selectedIndex));
                } else {
                    loadData(REQUEST_SEARCH_MATERIAL, 2);
                    if (filterAdapter != null) {
                        filterAdapter.resetSelection();
                    }
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show((BaseUIFragment) null);
    }

    /**
     * Handles broadcasts from other screens: a collect status change updates the matching adapter
     * item, and a profile change rebinds grade and header.
     */
    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        if (intent == null) {
            return;
        }
        String action = intent.getStringExtra("friend_action");
        if (TextUtils.equals(action, "material_collect_status_change")) {
            MaterialInfo material = (MaterialInfo) intent.getSerializableExtra("materialInfo");
            if (materialAdapter != null && material != null) {
                materialAdapter.setMaterialStatus(material);
            }
        } else if (TextUtils.equals(action, "friend_params_userinfo_change")) {
            // Another screen changed the profile, so grade and header are taken from the stored
            // login info, with the same lower bound of 1 as in onCreateImpl.
            grade = Math.max(LoginHelper.getLoginInfo().grade, 1);
            bindHeader(LoginHelper.getLoginInfo());
        }
    }

    /**
     * Category taps filter the cached search result locally by the category's type.
     */
    private MaterialCategoryAdapter.CategorySelectListener filterClickListener = category -> filterByType(category.type);

    /**
     * Updates are applied inside ThreadUtil.post, so hasCollection, grade and the header change
     * after onUserUpdated returns, not during it; a null user is ignored and removal leaves the
     * fields as they are.
     */
    private AccountListener userInfoListener = new AccountListener() {
        @Override
        public void onUserUpdated(final UserItem info) {
            if (info == null) {
                return;
            }
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    hasCollection = info.role == 1;
                    grade = info.grade >= 1 ? info.grade : 1;
                    bindHeader(info);
                }
            });
        }

        @Override
        public void onUserRemoved(UserItem item) {

        }
    };

    /**
     * Unregisters the listener added in onCreateImpl so the account service stops calling into
     * this fragment.
     */
    @Override
    public void onDestroyImpl() {
        loginService.getListeners().removeListener(userInfoListener);
        super.onDestroyImpl();
    }

    /**
     * Stores the checker used by openCollect and handed to the book and shoot pages.
     */
    public void setLoginChecker(LogoutResultListener cacheCallback) {
        this.cacheCallback = cacheCallback;
    }
}
