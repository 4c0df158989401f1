/*
 * Lets the user pick a school, either by drilling down province, then city, then county, or by
 * keyword search. Flow 0 reads an area tree from a stored city file or the bundled city.json
 * asset, then sorts and groups it into header and item rows. One pinned list and one adapter are
 * re-fed with that tree at each level, and the `level` string records the current step. Picking a
 * leaf area stores it in selectedArea and requests flow 1 for its schools; the keyboard's search
 * action requests flow 2 with cityCode and the typed text. onGet and onFail route each result by
 * flow number to the school list, search list or empty layout, and picking a school finishes the
 * fragment and reports area and school through SchoolSelectListener.
 */
package com.cyvorio.ocr.modules.profile.location;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.SafeClickListener;
import com.cyvorio.ocr.modules.profile.location.OnlineSchoolInfo.SchoolItem;
import com.cyvorio.ocr.service.PhoneCallHelper;
import com.cyvorio.ocr.widgets.pinned.CityPinnedAdapter;
import com.cyvorio.ocr.widgets.pinned.PinnedHeaderListView;
import com.cyvorio.ocr.widgets.pinned.PinnedSectionAdapter;
import com.cyvorio.ocr.widgets.pinned.SchoolPinnedAdapter;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.scanthing.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow numbers passed to loadData match the branches in onProcess, onGet and onFail: 0 reads
 * the area tree, 1 loads the schools of selectedArea, 2 runs a keyword search.
 */
public class SelectSchoolNewFragment extends BaseUIFragment<BoxFragmentDelegate> {
		
	/**
	 * Breadcrumb tabs for the drill-down; the tab and row click handlers draw the active step in
	 * #019afa and the others in #313851.
	 */
	private TextView provinceText,cityText,countyText,schoolText;

	/**
	 * Shows provinces, cities and counties in turn; the same list and provinceAdapter are re-fed
	 * with a different grouped list at each level.
	 */
	private PinnedHeaderListView provinceList;
	
	private PinnedHeaderListView schoolList;
	
	private TextView customerServicePhone;

	/**
	 * Current drill-down step, one of "province", "city", "county" or "school"; it decides how a
	 * row click is read and which list comes back when the search text is cleared.
	 */
	private String level = "province";

	/**
	 * Grouped rows from groupByFirstLetter, header rows included, so a list position indexes this
	 * list directly; provinceSections holds the positions of its header rows, and the city and
	 * county pairs below follow the same layout.
	 */
	private List<CityItem> provinces = new ArrayList<CityItem>();
	
	private List<Integer> provinceSections = new ArrayList<Integer>();

	private List<CityItem> cities = new ArrayList<CityItem>();
	
	private List<Integer> citySections = new ArrayList<Integer>();

	private List<CityItem> counties = new ArrayList<CityItem>();
	
	private List<Integer> countySections = new ArrayList<Integer>();
	
	/**
	 * Set when a province row is clicked; the city tab regroups its children, so that tab relies
	 * on a province having been picked first.
	 */
	private CityItem selectedProvince;
	
	private CityItem selectedCity;

	private PinnedSectionAdapter schoolAdapter;
	
	private PinnedSectionAdapter provinceAdapter;
	
	/**
	 * Leaf area whose schools flow 1 requests: a county, or a city without children. It is also
	 * the area handed to the select listener.
	 */
	private CityItem selectedArea;

	private static final String TAG = "SelectSchoolNewFragment";
	
	private EditText searchEdit;

	private ImageView clearButton;

	private static final String FROM_MODIFY = "from_modify";

	// 来源
	private String fromSource;

	/**
	 * Region code sent with each keyword search; it stays empty until handleLocation resolves one,
	 * and stays empty when nothing matches.
	 */
	private String cityCode = "";
	
	private LinearLayout selectedAddress;
	
	
	private RelativeLayout emptyLayout;
	
	private RecyclerView searchList;
	
	private View searchLine;
	
	private SchoolSearchAdapter searchAdapter;
	
	/**
	 * Results of the last flow 2 search, replaced on each search.
	 */
	private List<SchoolSearchResponse.SchoolSearchItem> searchItems;

	private SchoolSelectListener selectListener;

	private CommonDialog serviceDialog;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
		super.onCreateImpl(savedInstanceState);
		setSlideable(false);
		// The "from" argument is later compared with FROM_MODIFY to choose between
		// onModifySchoolClick and onSchoolItemClick.
		if (getArguments() != null) {
			fromSource = getArguments().getString("from");
		}
    }

	@Override
	public View onCreateViewImpl(Bundle savedInstanceState) {
		return View.inflate(getActivity(), R.layout.fragment_select_school_new, null);
	}

	/**
	 * 重写此方法实现View的创建与赋值
	 */
	@Override
	public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
		super.onViewCreatedImpl(view, savedInstanceState);

		getUIFragmentHelper().getBoxTitleBar().setTitle("选择学校");
		getUIFragmentHelper().getBoxTitleBar().setTitleBgColor(getResources().getColor(R.color.white));
		getUIFragmentHelper().getBoxTitleBar().setTitleColor(0xFF57546C);
		getUIFragmentHelper().getBoxTitleBar().setBackBtnResource(R.drawable.title_bar_back_dark);
		getUIFragmentHelper().getBoxTitleBar().setBackBtnVisible(true);

		provinceList = (PinnedHeaderListView) view.findViewById(R.id.province_list);
		provinceList.setOnItemClickListener(provinceItemListener);


		schoolList = (PinnedHeaderListView) view.findViewById(R.id.school_list);
		schoolList.setOnItemClickListener(schoolItemListener);
		

		//切换选择城市和选择学校
		this.provinceText = (TextView) view.findViewById(R.id.province_name);
		this.provinceText.setOnClickListener(tabClickListener);
		// Disabled until a province row is clicked, which enables it.
		this.provinceText.setEnabled(false);
		this.cityText = (TextView) view.findViewById(R.id.city_name);
		this.cityText.setOnClickListener(tabClickListener);
		this.countyText = (TextView) view.findViewById(R.id.country_name);
		this.countyText.setOnClickListener(tabClickListener);
		this.schoolText = (TextView) view.findViewById(R.id.school_name);
		this.schoolText.setOnClickListener(tabClickListener);
		this.provinceText.setText("选择省份");
		

		// 输入框控件
		searchEdit = (EditText) view.findViewById(R.id.edit_text_edt);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text only shows the clear button; the search itself runs from the
				// keyboard action. Emptying the text restores the drill-down view: search results
				// and empty layout hidden, breadcrumb shown, and the school or area list chosen by
				// level.
				if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
					searchList.setVisibility(View.GONE);
					searchLine.setVisibility(View.GONE);
					selectedAddress.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					if(level.equals("school")){
						schoolList.setVisibility(View.VISIBLE);
					}else{
						provinceList.setVisibility(View.VISIBLE);

					}
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search action; the breadcrumb stays hidden while
				// results are shown and returns when the text is emptied.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					selectedAddress.setVisibility(View.GONE);
					loadData(2, 2);
					return true;
				}
				return false;
			}
		});

		// 清空文案的控件
		clearButton = (ImageView) view.findViewById(R.id.edit_text_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// setText("") also fires afterTextChanged, which repeats these visibility changes
				// and hides the empty layout as well.
				searchEdit.setText("");
				searchList.setVisibility(View.GONE);
				searchLine.setVisibility(View.GONE);
				selectedAddress.setVisibility(View.VISIBLE);
				if(level.equals("school")){
					schoolList.setVisibility(View.VISIBLE);
				}else{
					provinceList.setVisibility(View.VISIBLE);
				}
			}
		});

		selectedAddress = (LinearLayout) view.findViewById(R.id.selected_address);
		
		emptyLayout = (RelativeLayout) view.findViewById(R.id.empty_layout);
		customerServicePhone = (TextView) view.findViewById(R.id.customer_service_phone);
		customerServicePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				showCustomerServiceDialog();
			}
		});

		searchList = (RecyclerView) view.findViewById(R.id.search_school_list);
		searchLine = view.findViewById(R.id.view_search_line);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		searchList.setLayoutManager(mLayoutManager);
		searchAdapter = new SchoolSearchAdapter(getActivity());
		searchAdapter.setOnItemClickListener(searchItemClickListener);
		searchList.setAdapter(searchAdapter);

		// Flow 0 fills the province list once the view exists; the row and tab listeners use the
		// provinceAdapter that it creates.
		loadData(0, 1);

	}

	@Override
	public HttpResult onProcess(int flow, int requestMethod, Object... params) {
		// Flow 0 prefers the stored city file when it exists, otherwise the bundled asset; it
		// fills the province list itself and returns null rather than an HttpResult.
		if (flow == 0) {
			InputStream is = null;
			try {
				if(StorageUtil.getCityFilesFile().exists()){
					is = new FileInputStream(StorageUtil.getCityFilesFile());
				}else{
					is = getActivity().getAssets().open("city.json");
				}

				//反序列化结果
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				// Copies the whole stream in 1024-byte chunks; toString then decodes the bytes
				// with the platform default charset.
				while ((len = is.read(buffer, 0, buffer.length)) != -1){
					output.write(buffer, 0, len);
				}

				JSONArray provinceJson = new JSONArray(new String(output.toString()));
				List<CityItem> provincesNew = new ArrayList<CityItem>();
				for (int i = 0; i < provinceJson.length(); i++) {
					JSONObject object = provinceJson.optJSONObject(i);
					// Null array entries are skipped; every other object is parsed into a CityItem
					// whose children hold the lower levels.
					if (object != null) {
						CityItem item = new CityItem();
						item.parse(object);
						provincesNew.add(item);
					}
				}
				// Sorting by fullName, ignoring case, places equal names next to each other, which
				// groupByFirstLetter needs to emit one header per run.
				Collections.sort(provincesNew, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return compareCities((CityItem) o1, (CityItem) o2);
					}

					public int compareCities(CityItem city1, CityItem city2) {
						return city1.fullName.compareToIgnoreCase(city2.fullName);
					}
				});
				
				groupByFirstLetter(provincesNew, provinces,provinceSections);
				// When the province tab re-runs this flow after a pick, the previous province's
				// row is marked selected again by matching value; every other row is cleared.
				if(selectedProvince != null){
					for(int i = 0; i < provinces.size(); i++){
						if(selectedProvince.value.equals(provinces.get(i).value)){
							provinces.get(i).selected = true;
						}else{
							provinces.get(i).selected = false;
						}
					}
				}
				// The adapter is built inside a Runnable handed to ThreadUtil.post instead of
				// directly in onProcess.
				ThreadUtil.post(new Runnable(){
					@Override
					public void run() {
						setupProvinceAdapter(provinces,provinceSections);
					}
				});
			} catch (IOException exception) {
				// Read or parse errors are only printed; provinces and provinceSections keep
				// whatever they held, since both fail before the lists are cleared.
				ThrowableExtension.printStackTrace(exception);
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException exception) {
						ThrowableExtension.printStackTrace(exception);
					}
			}
		} else if (flow == 1) {
			// Both row-click paths that request flow 1 assign selectedArea just before, which this
			// line needs.
			String url = OcrApi.getCitySchoolUrl(selectedArea.key);
			return new HttpRequest<OnlineSchoolInfo>()
					.get(url, new OnlineSchoolInfo());
		} else if (flow == 2) {
			// Sends the resolved cityCode, possibly empty, together with the current search text.
			String url = OcrApi.getMatchSchoolUrl(cityCode,searchEdit.getText().toString());
			return new HttpRequest<SchoolSearchResponse>()
					.get(url, new SchoolSearchResponse());
		}
		return null;
	}

	@Override
	public void onGet(int flow, int requestMethod, HttpResult result, Object... params) {
		super.onGet(flow, requestMethod, result, params);
		if (flow == 1) {
			if (result == null || !(result instanceof OnlineSchoolInfo)) {
				return;
			}
			List<SchoolItem> items = ((OnlineSchoolInfo) result).schools;

			// With an empty or missing school list the screen keeps whatever it was showing; no
			// empty state is displayed.
			if (items == null || items.isEmpty()) {
				return;
			}

			// The view switches from the area list to the school list only when at least one
			// school came back.
			provinceList.setVisibility(View.GONE);
			schoolList.setVisibility(View.VISIBLE);
			List<SchoolItem> schools = new ArrayList<SchoolItem>();
			ArrayList<Integer> sections = new ArrayList<Integer>();
			// Orders schools by the first character of firstLetter, e.g. 'B' - 'A' = 1 puts A
			// before B.
			Collections.sort(items,new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					return compareSchoolItems((SchoolItem)o1,(SchoolItem)o2);
				}

				public int compareSchoolItems(SchoolItem school1, SchoolItem school2) {
					if(school1.firstLetter != null && school2.firstLetter != null){
						Character ch1 = school1.firstLetter.toCharArray()[0];
						Character ch2 = school2.firstLetter.toCharArray()[0];
						return ch1 - ch2;
					}else{
						return -1;
					}
				}
			});
			// A header row with an empty schoolId and the letter as its name opens each run of
			// equal firstLetter values, and sections records where each header sits. Sorted
			// letters A, B, B give rows [header A, school, header B, school, school] and sections
			// [0, 2]; starting from an empty string makes the first school open a section.
			String firstLetter = "";
			for (SchoolItem item : items) {
				if(!firstLetter.equals(item.firstLetter)){
					SchoolItem textItem = new SchoolItem();
					textItem.schoolId = "";
					textItem.schoolName = item.firstLetter;
					textItem.firstLetter = item.firstLetter;
					schools.add(textItem);
					
					item.isFirst = true;
					schools.add(item);
					sections.add(schools.indexOf(textItem));
					firstLetter = item.firstLetter;
				}else{
					item.isFirst = false;
					schools.add(item);
				}
			}
			setupSchoolAdapter(schools,sections);
			
		} else if (flow == 2) {
			
			// A missing or wrong-typed result is handled like an empty search: only the empty
			// layout stays visible.
			if (result == null || !(result instanceof SchoolSearchResponse)) {
				emptyLayout.setVisibility(View.VISIBLE);
				provinceList.setVisibility(View.GONE);
				schoolList.setVisibility(View.GONE);
				searchList.setVisibility(View.GONE);
				searchLine.setVisibility(View.GONE);
				return;
			}
			searchItems = ((SchoolSearchResponse) result).schoolItems;
			if(searchItems == null || searchItems.size() <= 0){
				emptyLayout.setVisibility(View.VISIBLE);
				provinceList.setVisibility(View.GONE);
				schoolList.setVisibility(View.GONE);
				searchList.setVisibility(View.GONE);
				searchLine.setVisibility(View.GONE);
			}else{
				searchList.setVisibility(View.VISIBLE);
				searchLine.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				provinceList.setVisibility(View.GONE);
				schoolList.setVisibility(View.GONE);
				// The adapter receives the current search text along with the results.
				searchAdapter.setKeyword(searchEdit.getText().toString());
				searchAdapter.setItems(searchItems);
				searchAdapter.notifyDataSetChanged();
			}
			
		}
	}

	@Override
	public void onFail(int flow, int requestMethod, HttpResult result, Object... params) {
		// showContent runs for every failed flow; only flow 1 passes the failure to the base class
		// and toasts the message ErrorManager maps from the error code and description.
		showContent();
		if (flow == 1) {
			super.onFail(flow, requestMethod, result, params);
			String message = ErrorManager.getInstance().getErrorMessage(result.getErrorCode(), result.getErrorDescription());
			ToastUtils.showToast(getActivity(), message);
		}else if(flow == 2){
			// A failed search shows the same empty layout as a search with no results.
			emptyLayout.setVisibility(View.VISIBLE);
			provinceList.setVisibility(View.GONE);
			schoolList.setVisibility(View.GONE);
			searchList.setVisibility(View.GONE);
			searchLine.setVisibility(View.GONE);
		}
	}

	private void setupProvinceAdapter(List<CityItem> list,List<Integer> sections) {
		// A null or empty list changes nothing, so provinceAdapter stays unset until the area tree
		// has rows. The adapter also serves as the scroll listener, and a section row inflated
		// from the same layout is pinned as the header.
		if (list != null && list.size() > 0) {
			provinceAdapter = new CityPinnedAdapter(getActivity(), list,sections);
			provinceList.setAdapter(provinceAdapter);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.pinned_choose_school_section_row_view, provinceList, false);
			// Header height is 23 dp in pixels: at density 2.0 it is (int)(23 * 2.0) = 46.
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) (23 * scale)));
			provinceList.setPinnedHeaderView(v);
			provinceList.setOnScrollListener(provinceAdapter);
		}
	}
	
	
	private void setupSchoolAdapter(List<SchoolItem> list,ArrayList<Integer> sections) {
		// Same setup as setupProvinceAdapter but with SchoolPinnedAdapter; an empty list leaves
		// any earlier school adapter in place.
		if (list != null && list.size() > 0) {
			schoolAdapter = new SchoolPinnedAdapter(getActivity(), list,sections);
			schoolList.setAdapter(schoolAdapter);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.pinned_choose_school_section_row_view, schoolList, false);
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) (23 * scale)));
			schoolList.setPinnedHeaderView(v);
			schoolList.setOnScrollListener(schoolAdapter);
		}
	}
	

	/** 根据首字母给items分类, 把首字母相同的归为一组 **/
	private void groupByFirstLetter(List<CityItem> items,List<CityItem> outputList, List<Integer> outputSections) {
		// The grouping key is the whole fullName, compared exactly: a header row copying fullName
		// opens each run of equal consecutive names and its position goes to outputSections. Names
		// [A, A, B] give [header A, A, A, header B, B] and sections [0, 3]. Outputs are cleared
		// first so the same lists can be refilled; isFirst is written onto the input items, which
		// are grouped in the order given.
		outputList.clear();
		outputSections.clear();
		String upperCase = "";
		for (CityItem item : items) {
			if(!upperCase.equals(item.fullName)){
				CityItem textItem = new CityItem();
				textItem.fullName = item.fullName;
				item.isFirst = true;
				outputList.add(textItem);
				outputList.add(item);
				outputSections.add(outputList.indexOf(textItem));
				upperCase = item.fullName;
			}else{
				item.isFirst = false;
				outputList.add(item);
			}
			LogUtils.log("devuser", " toString:"+item.toString());
		}
	}
	
	/**
	 * Each area tab takes the active color and shows the area list; the school tab only switches
	 * back to the school list already loaded.
	 */
	private SafeClickListener tabClickListener = new SafeClickListener() {
		@Override
		public void handleClick(View v) {
			switch (v.getId()) {
			case R.id.province_name:
				level = "province";
				provinceText.setTextColor(Color.parseColor("#019afa"));
				cityText.setTextColor(Color.parseColor("#313851"));
				countyText.setTextColor(Color.parseColor("#313851"));
				schoolText.setTextColor(Color.parseColor("#313851"));

				provinceList.setVisibility(View.VISIBLE);
				schoolList.setVisibility(View.GONE);
				((CityPinnedAdapter)provinceAdapter).setItems(provinces);
				provinceAdapter.setData(provinces, provinceSections);
				// The province tab re-runs flow 0, so the list and its selected flag are rebuilt
				// from the source file.
				loadData(0, 2);
				break;
			case R.id.city_name:
				level = "city";
				provinceText.setTextColor(Color.parseColor("#313851"));
				cityText.setTextColor(Color.parseColor("#019afa"));
				countyText.setTextColor(Color.parseColor("#313851"));
				schoolText.setTextColor(Color.parseColor("#313851"));
				provinceList.setVisibility(View.VISIBLE);
				schoolList.setVisibility(View.GONE);
				// Requires selectedProvince; its children are regrouped in their stored order,
				// without sorting.
				groupByFirstLetter(selectedProvince.children, cities, citySections);
				((CityPinnedAdapter)provinceAdapter).setItems(cities);
				provinceAdapter.setData(cities, citySections);
				break;
			case R.id.country_name:
				level = "county";
				provinceText.setTextColor(Color.parseColor("#313851"));
				cityText.setTextColor(Color.parseColor("#313851"));
				countyText.setTextColor(Color.parseColor("#019afa"));
				schoolText.setTextColor(Color.parseColor("#313851"));
				provinceList.setVisibility(View.VISIBLE);
				schoolList.setVisibility(View.GONE);
				// Requires selectedCity, which only a city row click sets.
				groupByFirstLetter(selectedCity.children, counties,countySections);
				((CityPinnedAdapter)provinceAdapter).setItems(counties);
				provinceAdapter.setData(counties, countySections);
				break;
			case R.id.school_name:
				provinceText.setTextColor(Color.parseColor("#313851"));
				cityText.setTextColor(Color.parseColor("#313851"));
				countyText.setTextColor(Color.parseColor("#313851"));
				schoolText.setTextColor(Color.parseColor("#019afa"));
				provinceList.setVisibility(View.GONE);
				schoolList.setVisibility(View.VISIBLE);
				level = "school";
				break;
			}
		}
	};
	
     private AdapterView.OnItemClickListener provinceItemListener = new AdapterView.OnItemClickListener() {
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        	VdsAgent.onItemClick(this, adapterView, view, i, l);
        	// Row position i indexes the grouped list of the current level directly, header rows
        	// included, because the adapter was fed that same list.
        	if(level.equals("province")){
        		for(int j = 0; j < provinces.size(); j++){
        			if(i == j){
        				provinces.get(j).selected = true;
        			}else{
        				provinces.get(j).selected = false;
        			}
        		}
			    selectedProvince = provinces.get(i);
			    // Names longer than five characters show their first five characters plus "...",
			    // so a six-character name loses its last character.
			    if(selectedProvince.value.length() > 5){
			    	provinceText.setText(selectedProvince.value.substring(0, 5)+"...");
			    }else{
			    	provinceText.setText(selectedProvince.value);
			    }
			    provinceText.setCompoundDrawablesWithIntrinsicBounds(null, null,
			    		ContextCompat.getDrawable(getContext(), R.drawable.select_city_arrow_icon), null);
			    provinceText.setTextColor(Color.parseColor("#313851"));
			    // These four are direct-administered municipalities, so the next step is labelled
			    // district/county instead of city.
			    if (selectedProvince.value.equals("北京") ||
						selectedProvince.value.equals("天津") || selectedProvince.value.equals("上海") ||
						selectedProvince.value.equals("重庆")) {
					cityText.setText("选择区/县");
				} else {
					cityText.setText("选择市");
				}

			    cityText.setTextColor(Color.parseColor("#019afa"));
			    cityText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			    countyText.setText("");
			    countyText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			    
			    schoolText.setText("");
			    schoolText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			    
			    // A province without children stays at the province level and nothing is
			    // requested.
			    if(selectedProvince.children != null && !selectedProvince.children.isEmpty()){
			    	level = "city";
			    	groupByFirstLetter(selectedProvince.children,cities,citySections);
			    	((CityPinnedAdapter)provinceAdapter).setItems(cities);
			    	provinceAdapter.setData(cities,citySections);
			    }
			    provinceText.setEnabled(true);
        	}else if(level.equals("city")){
				for(int j = 0; j < cities.size(); j++){
					if(i == j){
						cities.get(j).selected = true;
					}else{
						cities.get(j).selected = false;
					}
				}
				selectedCity = cities.get(i);
			    if(selectedCity.value.length() > 5){
			    	cityText.setText(selectedCity.value.substring(0, 5)+"...");
			    }else{
			    	cityText.setText(selectedCity.value);
			    }
			    cityText.setCompoundDrawablesWithIntrinsicBounds(null, null,
			    		ContextCompat.getDrawable(getContext(), R.drawable.select_city_arrow_icon), null);
			    cityText.setTextColor(Color.parseColor("#313851"));
			    // A city with children advances to the county level; one without is itself the
			    // leaf area, and its schools are requested at once.
			    if(selectedCity.children != null && !selectedCity.children.isEmpty()){
			    	countyText.setVisibility(View.VISIBLE);
			    	countyText.setText("选择区/县");
			    	countyText.setTextColor(Color.parseColor("#019afa"));
			    	
			    	schoolText.setText("");
			    	
			    	level = "county";
			        groupByFirstLetter(selectedCity.children,counties,countySections);
			        ((CityPinnedAdapter)provinceAdapter).setItems(counties);
			        provinceAdapter.setData(counties, countySections);
			    }else{
			    	level = "school";
			    	selectedArea = selectedCity;
			    	countyText.setVisibility(View.GONE);
			    	schoolText.setText("选择学校");
			    	schoolText.setTextColor(Color.parseColor("#019afa"));
			    	
			    	loadData(1, 2);
			    }
			    
        	}else if(level.equals("county")){
        		// County is the last area level, so the clicked county becomes selectedArea and
        		// its schools are loaded.
        		level = "school";
        		for(int j = 0; j < counties.size(); j++){
        			if(i == j){
        				counties.get(j).selected = true;
        			}else{
        				counties.get(j).selected = false;
        			}
        		}
        		selectedArea = counties.get(i);
			    countyText.setVisibility(View.VISIBLE);
        		if(selectedArea.value.length() > 5){
			    	countyText.setText(selectedArea.value.substring(0, 5)+"...");
			    }else{
			    	countyText.setText(selectedArea.value);
			    }
			    countyText.setCompoundDrawablesWithIntrinsicBounds(null, null,
			    		ContextCompat.getDrawable(getContext(), R.drawable.select_city_arrow_icon), null);
			    countyText.setTextColor(Color.parseColor("#313851"));
			    schoolText.setText("选择学校");
			    schoolText.setTextColor(Color.parseColor("#019afa"));
			    loadData(1, 2);
        	}
        }
    };
	    
	private AdapterView.OnItemClickListener schoolItemListener = new AdapterView.OnItemClickListener() {
	        @Override
	        @Instrumented
	        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	        	VdsAgent.onItemClick(this, adapterView, view, i, l);
	        	// Both paths ignore rows without a schoolId.
	        	if (TextUtils.equals(fromSource, FROM_MODIFY)) {
	        		onModifySchoolClick(i);
	        	} else {
	                onSchoolItemClick(i);
	        	}
	        }
     };

	private SchoolSearchAdapter.OnSchoolItemClickListener searchItemClickListener = new SchoolSearchAdapter.OnSchoolItemClickListener(){

		@Override
		public void onItemClick(View view, SchoolSearchResponse.SchoolSearchItem item) {
			// Results without a schoolId are ignored. The fragment is finished before the listener
			// is called, and the area passed is the drill-down selection when one exists,
			// otherwise a CityItem carrying only the result's cityId as key.
			if(item != null && !TextUtils.isEmpty(item.schoolId)){
				SchoolItem selectedSchool = new SchoolItem();
				selectedSchool.schoolId = item.schoolId;
				selectedSchool.schoolName = item.schoolName;
				finish();
				CityItem city = new CityItem();
				city.key = item.cityId;
				if(selectListener != null){
					selectListener.onSchoolSelected(selectedArea != null ? selectedArea : city,selectedSchool);
				}
			}
		}
	};

    /**
    * 定位监听
    */
    private LocationManager locationManager;

	/**
	 * Makes sure only the first non-null location is resolved; later callbacks are ignored.
	 */
	private boolean locationLocated;
	LocationListener locationListener = new LocationListener() {
        @Override
        @Instrumented
        public void onLocationChanged(Location location) {
            VdsAgent.onLocationChanged(this, location);
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void handleLocation(Location location) {
        if (location == null) {
            return;
        }

		if (!locationLocated) {
			locationLocated = true;
			cityCode = resolveCityCode(location);
            // Updates stop after the first resolved location, even when it resolves to an empty
            // code.
            locationManager.removeUpdates(locationListener);
		}
    }

    private String resolveCityCode(Location location) {
        // Reverse-geocodes to one address and matches its admin area, locality and sub-locality
        // against the loaded tree, returning only a county-level key. Without a geocoder or
        // addresses, on IOException, or when no county-level name matches, the result is empty,
        // even if a city matched.
        Geocoder geocoder = new Geocoder(getActivity());
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);

					CityItem province = null;
					String provinceName = address.getAdminArea();//省
					// A name containing 市 or 省 loses its last character before matching, e.g. 广东省
					// becomes 广东.
					if (!TextUtils.isEmpty(provinceName) &&
							(provinceName.contains("市") || provinceName.contains("省"))) {
						provinceName = provinceName.substring(0, provinceName.length() - 1);
					}
					String cityName = address.getLocality(); // 市
					if (!TextUtils.isEmpty(cityName) && cityName.contains("市")) {
						cityName = cityName.substring(0, cityName.length() - 1);
					}
					String countyName = address.getSubLocality(); // 县
					if (!TextUtils.isEmpty(provinceName)) {
						// Names match when either contains the other, and the first match in list
						// order wins; rows with an empty value are skipped.
						for (int i = 0; i < provinces.size(); i++) {
							if (!TextUtils.isEmpty(provinces.get(i).value) &&
									(provinceName.contains(provinces.get(i).value) ||
											provinces.get(i).value.contains(provinceName))) {
								province = provinces.get(i);
								break;
							}
						}
					}
					CityItem city = null;
					if (province != null && province.children != null && !TextUtils.isEmpty(cityName)) {
						for (int i = 0; i < province.children.size(); i++) {
							if (!TextUtils.isEmpty(province.children.get(i).value) &&
									(cityName.contains(province.children.get(i).value) ||
											province.children.get(i).value.contains(cityName))) {
								city = province.children.get(i);
								break;
							}
						}
					}

					// With no city match, the sub-locality is tried against the province's own
					// children, for provinces whose next level holds districts directly.
					if (city == null) {
						if (province != null && province.children != null && !TextUtils.isEmpty(countyName)) {
							for (int i = 0; i < province.children.size(); i++) {
								if (!TextUtils.isEmpty(province.children.get(i).value) &&
										(countyName.contains(province.children.get(i).value) ||
												province.children.get(i).value.contains(countyName))) {
									return province.children.get(i).key;
								}
							}
						}
					} else {
						// With a city match, the sub-locality must match one of that city's
						// children for a key to be returned.
						if (city.children != null && !TextUtils.isEmpty(countyName)) {
							for (int i = 0; i < city.children.size(); i++) {
								if (!TextUtils.isEmpty(city.children.get(i).value) &&
										(countyName.contains(city.children.get(i).value) ||
												city.children.get(i).value.contains(countyName))) {
									return city.children.get(i).key;
								}
							}
						}
					}
                }


            } catch (IOException e) {
            }
        }

        return "";
    }

	protected void onModifySchoolClick(int i) {
		// The position indexes the school adapter; header rows built in onGet carry an empty
		// schoolId, so clicking one does nothing.
		SchoolItem selectedSchool = (SchoolItem) schoolAdapter.getItem(i);
		if(selectedSchool != null && !TextUtils.isEmpty(selectedSchool.schoolId)){
	        finish();
			if(selectListener != null){
				// The listener receives selectedArea.
				selectListener.onSchoolSelected(selectedArea,selectedSchool);
			}
		}
	}

	protected void onSchoolItemClick(int i) {
		// Same steps as onModifySchoolClick: finish() runs before the listener is notified.
		SchoolItem selectedSchool = (SchoolItem) schoolAdapter.getItem(i);
		if(selectedSchool != null && !TextUtils.isEmpty(selectedSchool.schoolId)){
			finish();
			if(selectListener != null){
				selectListener.onSchoolSelected(selectedArea,selectedSchool);
			}
		}
	}
	
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) searchEdit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search box's window token, so it closes the keyboard opened for that field.
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	/**
	 * With no listener set, picking a school still finishes the fragment but reports nothing.
	 */
	public void setSchoolSelectListener(SchoolSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	/**
	 * Receives the chosen area, or a key-only CityItem from a search result, together with the
	 * chosen school.
	 */
	public interface SchoolSelectListener{
		void onSchoolSelected(CityItem city, OnlineSchoolInfo.SchoolItem item);
	}

	private void showCustomerServiceDialog() {
		// The message is the phone text as shown on screen; dialing strips dashes and spaces
		// first, so "400-123 4567" dials 4001234567. Button 0 dials, and any button dismisses.
		serviceDialog = DialogUtils.showMessageDialog(getActivity(), "客服电话", "拨打", "取消",
				customerServicePhone.getText().toString(), new DialogUtils.DialogClickListener() {
					@Override
					public void onButtonClick(FrameDialog dialog, int button) {
						if (button == 0) {
							String phone = customerServicePhone.getText().toString()
									.replace("-", "").replace(" ", "");
							PhoneCallHelper.callPhone(getActivity(), phone);
						}
						dialog.dismiss();
					}
				});
		// serviceDialog is replaced on each call and shown only when it reports not being shown
		// already.
		if (!serviceDialog.isShown()) {
			serviceDialog.show(this);
		}
	}
}
