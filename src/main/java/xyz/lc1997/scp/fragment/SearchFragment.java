/*
 * Runs a keyword search against a page whose URL is built from templates in page_search.json, and
 * shows the parsed results as a list with previous/next paging. init must run before show because
 * show uses the adapter and views that init assigns. search builds a URL from the keyword, while
 * searchURL(String) follows a page link; both start an HttpLoad request whose answer comes back
 * through the callback methods. The field searchURL holds the one URL whose answer is awaited.
 * Filter.getSearchResult turns the HTML into a Bundle array: slot 0 holds the page info and links,
 * and the later slots feed ListAdapter.
 */
package xyz.lc1997.scp.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;
import xyz.lc1997.scp.util.Filter;
import xyz.lc1997.scp.util.HttpLoad;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.Util;

public class SearchFragment extends BaseFragment implements OnHttpFetchCallback
{
	/**
	 * Becomes true only when all nine template strings were read from page_search.json; search and
	 * searchURL refuse to run while it is false.
	 */
	boolean canRun = false;
	
	ConstraintLayout view;
	ListView listView;
	ListAdapter listAdapter;
	
	SearchView searchView;
	
	TextView tvPrevious;
	TextView tvNext;
	TextView tvPage;
	TextView tvBack;
	TextView tvSearchText;
	ImageView imgSearchButton;
	ImageView imgSearchClose;
	
	HttpLoad httpLoad;
	
	/**
	 * These strings go before and after the encoded keyword; a leading '/' means the template is
	 * relative to Util.getBaseURL().
	 */
	String contentLeft;
	String contentRight;
	
	/**
	 * These selector strings come from the "jsoup" object and are passed unchanged to
	 * Filter.getSearchResult.
	 */
	String pageInfo;
	String pagePrevious;
	String pageNext;
	String items;
	String itemTitle;
	String itemContent;
	String itemLink;
	
	/**
	 * URL of the request whose answer is awaited, or null when none is; currentURL keeps the last
	 * requested URL for getCurrentURL.
	 */
	String searchURL;
	
	String currentURL;
	/**
	 * Taken from the header bundle of the last result; null disables the matching paging button.
	 */
	String previousURL;
	String nextURL;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = (ConstraintLayout)inflater.inflate(R.layout.fragment_search,container,false);
		init();
		show(null);
		return view;
	}
	
	void init()
	{
		listView = view.findViewById(R.id.lv_fragment_search_list);
		searchView = view.findViewById(R.id.sv_fragment_search_search);
		tvPrevious = view.findViewById(R.id.tv_fragment_search_previous);
		tvNext = view.findViewById(R.id.tv_fragment_search_next);
		tvPage = view.findViewById(R.id.tv_fragment_search_page);
		tvBack = view.findViewById(R.id.tv_fragment_search_back);

		tvSearchText = searchView.findViewById(
				searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
		imgSearchButton = searchView.findViewById(
				searchView.getContext().getResources().getIdentifier("android:id/search_go_btn", null, null));
		imgSearchClose = searchView.findViewById(
				searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
		
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener((parent,itemView,position,id) ->
		{
			// The position indexes the adapter's bundles, so the clicked row opens its own "url"
			// value.
			startFragment(FRAGMENT_GENERAL,listAdapter.getURL(position));
		});
		
		httpLoad = Util.getHttpLoader();
		
		tvSearchText.setBackground(getResources().getDrawable(R.drawable.corner_view,null));
		
		// Shows the search field already expanded rather than as a collapsed icon.
		searchView.onActionViewExpanded();
		searchView.setQueryHint("输入搜索内容");
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
		
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				search(searchView.getQuery());
				return false;
			}
		
			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});
	
		tvPrevious.setOnClickListener(view -> toPrevious());
		tvNext.setOnClickListener(view -> toNext());
		
		tvBack.setOnClickListener(view -> recycle());
		
		// Any missing key throws JSONException before canRun is set, so a partial read leaves the
		// search disabled.
		try
		{
			JSONObject object = new JSONObject(IOUtil.readFile("page_search.json"));
			contentLeft = object.getString("contentLeft");
			contentRight = object.getString("contentRight");
			JSONObject jsonObject = object.getJSONObject("jsoup");
			pageInfo = jsonObject.getString("pageInfo");
			pagePrevious = jsonObject.getString("pagePrevious");
			pageNext = jsonObject.getString("pageNext");
			items = jsonObject.getString("items");
			itemTitle = jsonObject.getString("itemTitle");
			itemContent = jsonObject.getString("itemContent");
			itemLink = jsonObject.getString("itemLink");
			canRun = true;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			canRun = false;
			sendMsg("搜索功能启动失败","error");
		}
	}
	
	void toPrevious()
	{
		// Null when the last page had no previous link or a new search reset it, so the click does
		// nothing.
		if(previousURL == null)
		{
			return;
		}
		sendMsg("正在加载上一页","normal");
		searchURL(previousURL);
	}
	
	void toNext()
	{
		if(nextURL == null)
		{
			return;
		}
		sendMsg("正在加载下一页","normal");
		searchURL(nextURL);
	}
	
	void search(CharSequence keyword)
	{
		if(!canRun)
		{
			sendMsg("搜索功能未启动","warning");
			return;
		}
		startLoadingAnimation(false);
		listAdapter.clear();
		// The links of an earlier search do not belong to this one.
		previousURL = null;
		nextURL = null;
		tvPrevious.setTextColor(Color.GRAY);
		tvNext.setTextColor(Color.GRAY);
		// Example: with contentLeft "/s?q=", keyword "a b" and contentRight "", the result is base
		// + "/s?q=a%20b".
		if(contentLeft.charAt(0) == '/')
		{
			// Keyword is URL encoded. For example, "/search?q=" + "a&b" + "&p=1" gives
			// base + "/search?q=a%26b&p=1".
			currentURL = Util.getBaseURL() + contentLeft + Uri.encode(keyword.toString()) + contentRight;
		}
		else
		{
			currentURL = contentLeft + Uri.encode(keyword.toString()) + contentRight;
		}
		searchURL = currentURL;
		sendMsg("正在检索内容[" + keyword + "]","normal");
		httpLoad.load(currentURL,this);
	}
	
	/**
	 * The parameter shadows the field, so the field is written through this.currentURL; the old
	 * list stays visible until the answer arrives.
	 */
	void searchURL(String currentURL)
	{
		if(!canRun)
		{
			sendMsg("搜索功能未启动","warning");
			return;
		}
		if(currentURL == null || currentURL.equals(""))
		{
			sendMsg("链接无效","warning");
			return;
		}
		startLoadingAnimation(false);
		// Relative links taken from a result page, such as "/s?p=2", get the base URL put in
		// front.
		if(currentURL.charAt(0) == '/')
		{
			currentURL = Util.getBaseURL() + currentURL;
		}
		this.currentURL = currentURL;
		// Pointing searchURL at the new URL makes the answer to any earlier pending request be
		// ignored.
		searchURL = this.currentURL;
		httpLoad.load(currentURL,this);
	}
	
	@Override
	public void show(String message)
	{
		setTitleVisible(false);
		listAdapter.clear();
		tvNext.setTextColor(Color.GRAY);
		tvPrevious.setTextColor(Color.GRAY);
		tvPage.setText("page");
		tvSearchText.setText("");
		refresh();
	}
	
	@Override
	public void refresh()
	{
		tvSearchText.setTextColor(getResources().getColor(R.color.textBlack));
		imgSearchButton.setImageTintList(Util.getColorTint(getContext(),R.color.icon));
		imgSearchClose.setImageTintList(Util.getColorTint(getContext(),R.color.icon));
		tvPage.setTextColor(getResources().getColor(R.color.textBlack));
	}
	
	@Override
	public String getCurrentURL()
	{
		// Before any search there is no page of our own, so the base URL is reported.
		if(currentURL == null)
		{
			return Util.getBaseURL();
		}
		return currentURL;
	}
	
	//====OnHttpFetchCallback====
	@Override
	public void onHttpLoadSuccess(String url,String html,int from)
	{
		// Drops callbacks when nothing is awaited or when they belong to an older request, e.g.
		// one made before the user submitted a new search.
		if(searchURL == null)
		{
			return;
		}
		if(!url.equals(searchURL))
		{
			return;
		}
		// Cleared before parsing so that a second callback for the same URL is ignored.
		searchURL = null;
		stopLoadingAnimation(true);
		Bundle[] result = Filter.getSearchResult(html,pageInfo,pageNext,pagePrevious,items,itemTitle,itemContent,itemLink);
		// Null means the HTML did not match the selectors.
		if(result == null)
		{
			sendMsg("搜索页面格式有误","warning");
			return;
		}
		// A length of 1 holds only the header bundle and no items.
		if(result.length < 2)
		{
			sendMsg("无匹配结果","warning");
			return;
		}
		if(result[0] != null)
		{
			String page = result[0].getString("pageInfo");
			if(page != null)
			{
				tvPage.setText(Html.fromHtml(page));
			}
			else
			{
				tvPage.setText("~");
			}
			previousURL = result[0].getString("previous");
			nextURL = result[0].getString("next");
			if(previousURL == null)
			{
				tvPrevious.setTextColor(Color.GRAY);
			}
			else
			{
				tvPrevious.setTextColor(Color.BLUE);
			}
			if(nextURL == null)
			{
				tvNext.setTextColor(Color.GRAY);
			}
			else
			{
				tvNext.setTextColor(Color.BLUE);
			}
		}
		else
		{
			tvPrevious.setTextColor(Color.GRAY);
			tvNext.setTextColor(Color.GRAY);
			tvPage.setText("发生错误");
		}
		sendMsg("检索完成","normal");
		// The header bundle is stripped, e.g. a result of length 4 gives 3 items copied from slots
		// 1 to 3.
		Bundle[] items = new Bundle[result.length - 1];
		System.arraycopy(result,1,items,0,items.length);
		listAdapter.init(items);
	}
	
	@Override
	public void onHttpLoadFailure(String url,int errorType)
	{
		if(searchURL == null)
		{
			return;
		}
		if(!url.equals(searchURL))
		{
			return;
		}
		searchURL = null;
		stopLoadingAnimation(false);
		String error;
		switch(errorType)
		{
			case NETWORK_ERROR_TIMEOUT:
				error = "超时";
				break;
			case NETWORK_ERROR_CONNECT:
				error = "网络错误";
				break;
			// Every other error type is shown as unknown.
			default:
				error = "未知";
		}
		sendMsg("检索发生错误，错误原因：" + error,"error");
	}
	//====
	
	//====ListView====
	class ListAdapter extends BaseAdapter
	{
		/**
		 * Never null: the constructor calls clear, and init receives the copied item array.
		 */
		Bundle[] bundles;
		
		ListAdapter()
		{
			clear();
		}
		
		public void init(Bundle[] bundles)
		{
			this.bundles = bundles;
			notifyDataSetChanged();
		}
	
		void clear()
		{
			this.bundles = new Bundle[0];
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return bundles.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			return bundles[position];
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row only when no recycled one is offered, and otherwise rebinds the
			// reused view.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_list_item,parent,false);
			}
			TextView title = convertView.findViewById(R.id.tv_item_search_list_item_title);
			TextView content = convertView.findViewById(R.id.tv_item_search_list_item_content);
			title.setText(bundles[position].getString("title"));
			// The content is an HTML fragment from the result page, so it is rendered rather than
			// shown as raw markup.
			content.setText(Html.fromHtml(bundles[position].getString("content")));
			title.setTextColor(getResources().getColor(R.color.textBlack));
			content.setTextColor(getResources().getColor(R.color.gray));
			return convertView;
		}
		
		String getURL(int position)
		{
			return bundles[position].getString("url");
		}
	}
}
