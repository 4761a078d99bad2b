/*
 * Models a channel node whose style decides what kind of children it holds: sub-channels, adverts,
 * articles, books or form fields. Children are loaded lazily from the service's store into mChilds
 * by getChilds and loadChilds, and are dropped again by close and clearChilds. open either serves
 * the stored children and notifies the listener, or hands the channel to XPSService.updateData for
 * a refresh or next page. The fetched items then come back through updateChilds, which merges them
 * by guid and recomputes the child and unread counts. hasUpdate caches a yes/no/unknown answer in
 * mHasUpdate that open, close and clearChilds reset.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.statistics.XStatEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class XPSChannel extends XPSData implements IXDataWithChilds {

	/**
	 * ID_ALL makes loadChilds treat the node as a channel container whatever its style.
	 */
	public static final int ID_ALL		= 0;
	public static final int ID_ROOT		= 1;
	public static final int ID_FAVORITES= 11;
	public static final int ID_PUSH		= 12;
	

	// general style
	public static final int STYLE_SETTING 	= -1;
	public static final int STYLE_ADVERT	= 0;
	public static final int STYLE_LIST		= 1;
	public static final int STYLE_ICON		= 2;
	public static final int STYLE_TAB		= 3;
	public static final int STYLE_PICTURE	= 4;
	public static final int STYLE_PAGE		= 5;
	public static final int STYLE_WEB		= 6;
	public static final int STYLE_FORM		= 7;
	public static final int STYLE_BOOKCASE	= 8;
	public static final int STYLE_CUSTOM	= 9;
	public static final int STYLE_FAVORITES = 19;
	public static final int STYLE_GRID      = 11;
	public static final int STYLE_GRID_ICON = 12;
	public static final int STYLE_WEB_SEARCH= 15;
	
	/**
	 * The EXTSTYLE groups reuse numbers, so a value means something only together with style; for
	 * example, 1 is EXTSTYLE_TAB_THIRD, EXTSTYLE_FOCUS and EXTSTYLE_DIRECTORY.
	 */
	public static final int EXTSTYLE_TAB_DRAG	= 0;
	public static final int EXTSTYLE_TAB_THIRD	= 1;
	public static final int EXTSTYLE_TAB_FLAT	= 2;

	public static final int EXTSTYLE_FOCUS		= 1;
	public static final int EXTSTYLE_FUNCTION	= 2;
	public static final int EXTSTYLE_FOLDER		= 3;
	public static final int EXTSTYLE_FOCUS_LEFT	= 4;
	public static final int EXTSTYLE_FAST		= 5;

	public static final int EXTSTYLE_DIRECTORY  = 1;
	public static final int EXTSTYLE_COMBO		= 6;
	public static final int EXTSTYLE_COMBO2		= 7;
	public static final int EXTSTYLE_COMBO3		= 8;
	public static final int EXTSTYLE_BORDER_LEFT = 9;
	public static final int EXTSTYLE_BORDER_RIGHT = 10;
	public static final int EXTSTYLE_WEIBO      = 11;
	public static final int EXTSTYLE_BUBBLE     = 12;
	public static final int EXTSTYLE_CALENDAR   = 13;
	public static final int EXTSTYLE_RANKING    = 14;

	public static final int EXTSTYLE_CONTENT	= 0;
	public static final int EXTSTYLE_COVERFLOW	= 2;
	public static final int EXTSTYLE_ALBUM		= 3;
	public static final int EXTSTYLE_COLUMN		= 4;
	
	public static final int CUSTOM_FORM_ID      = 20;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * For bookcase channels, setAttributes and updateChilds move a nonzero extStyle into area and
	 * reset extStyle to 0.
	 */
	public int area;
	public int style;
	public int extStyle;
	public String title;
	public String extData;
	public Date pubDate;
	public String link;
	public String desc;
	public String commentUrl;
	public int isSecret;
	public int isShowCount;
	public int isWithSearch;
	public int interval;
	/**
	 * Page size: 0 disables paging, and a positive value makes open use page 1 or later and sets
	 * how many articles loadChilds reads.
	 */
	public int supportPages;
	/**
	 * needUpdate treats the channel as stale whenever updateTime and pubDate differ or either is
	 * null.
	 */
	public Date updateTime;
	public Date lastDate;
	
	/**
	 * Count used while mChilds is not loaded; for channel-typed children it is the recursive sum
	 * that getChildCount builds.
	 */
	protected int	mChildCount;
	protected int   mUnreadCount;
    protected XDataArray<IXData>	mChilds = null;
    /**
     * Tri-state cache for hasUpdate: 0 unknown, 1 has updates, -1 none.
     */
    private int     mHasUpdate = 0;
    protected String searchKeyword;
    
    public XPSChannel() {
    	super();
    	setDataId(IXData.TMP_DATA_ID);
    }
    
	public XPSChannel(int dataId) {
		super();
		setDataId(dataId);
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public int open(int flag, XPSDataListener listener) {
		return open(flag, 0, listener);
	}

	@Override
	public int open(int flag, int page, XPSDataListener listener) {
		// Reopening closes first, so cached children and paging state never carry over from the
		// previous open.
		if (mOpened)
			close();
		mHasUpdate = 0;
		mOpened = true;
		XStatEvent.onDataBegin(this);
		
		// Example: supportPages 20 and page 0 gives page 1, while supportPages 0 and page 5 gives
		// page 0; a negative supportPages leaves page unchanged.
		if (0 < supportPages && page < 1)
			page = 1;
		else if (0 == supportPages)
			page = 0;
		
		setUpdatePage(page);
		// Flag 3 forces a refresh and page > 1 fetches the next page, both only when canUpdate
		// allows; flag 1 refreshes only when needUpdate reports stale data.
		if ((3 == flag ||  page > 1) && canUpdate() || 
			(1==flag && needUpdate())) {
			if (3 == flag) {
				setUpdateFlag(getUpdateFlag() | IXData.UPDATE_FLAG_ALL);
			}
			// The guid of the last loaded child is passed as the anchor for the next page, or null
			// when nothing is loaded yet.
			if (page > 1) {
				getChilds();
				if (mChilds != null && mChilds.size() > 0) {
					IXData data = mChilds.get(mChilds.size()-1);
					setUpdatePageId(data.getGuid());
				} else {
					setUpdatePageId(null);
				}
			}
			XPSService.getInstance().updateData(this, listener);
			return 1;
		} else {
			// Local path: children come from the store at the current update page.
			getChilds();
			if (page > 1) {
				if (mChilds != null && mChilds.size() > 0) {
					IXData data = mChilds.get(mChilds.size()-1);
					setUpdatePageId(data.getGuid());
				} else {
					setUpdatePageId(null);
				}
			}
			if (DATA_CHANNEL == getChildType()) {
				// Combo lists open every child channel with flag 2 so each loads from the store,
				// then mark this channel as fully updated.
				if (STYLE_LIST == style && (EXTSTYLE_COMBO == extStyle || EXTSTYLE_COMBO2 == extStyle)) {
					for (IXData data : mChilds) {
						((XPSChannel)data).open(2, null);
					}
					setUpdateFlag(getUpdateFlag() | IXData.UPDATE_FLAG_ALL);
				} else if ((STYLE_CUSTOM == style) || (STYLE_WEB == style) || (STYLE_PAGE == style)) {
					if (listener != null)
						listener.dataDidFinish(0);
					return 1;
				}
				// Flag 2 completes from local data only; any other flag still asks the service to
				// update the channel-typed children.
				if (2 == flag) {
					if (listener != null)
						listener.dataDidFinish(0);
				} else {
					XPSService.getInstance().updateData(this, listener);
				}
				return 1;

			} else {
				// Non-channel children are already loaded from the store, so the listener is told
				// at once.
				if (listener != null)
					listener.dataDidFinish(0);
			}
		}


		return 1;
	}

	@Override
	public void close() {
		// Dropping mChilds forces the next getChilds to reload; mChildCount is reset only for
		// channel-typed children because getChildCount recomputes it by summing grandchildren.
		XStatEvent.onDataEnd(this);
		mChilds = null;
		mHasUpdate = 0;
		setUpdatePage(0);
		setUpdatePageId(null);
		mOpened = false;
		
		if (DATA_CHANNEL == getChildType())
		    mChildCount = 0;
	}

	public int getChildType() {
		// Defaults to DATA_CHANNEL; for example, a STYLE_LIST channel with link "x" yields
		// DATA_ARTICLE, and with an empty link it yields DATA_CHANNEL.
		int nType = DATA_CHANNEL;
		if (STYLE_ADVERT == style)
			nType = DATA_ADVERT;
		else if (STYLE_BOOKCASE == style)
			nType = DATA_BOOK;
		else if (STYLE_FORM == style)
			nType = DATA_FIELD;
		else if (STYLE_FAVORITES == style)
			nType = DATA_ARTICLE;
		else if (STYLE_PICTURE == style || STYLE_LIST == style || STYLE_ICON == style) {
			if (link != null && link.length() > 0)
				nType = DATA_ARTICLE;
		}
		return nType;
	}
	
	public boolean needUpdate() {
		boolean bRet = false;
		if (STYLE_FAVORITES == style)
			bRet = false;
		else {
			int nType = getChildType();
			// Only form, article, advert or custom channels with a non-empty link can be stale;
			// favorites never are.
			if ((STYLE_FORM == style || DATA_ARTICLE == nType || DATA_ADVERT == nType || STYLE_CUSTOM == style) 
				&& (link != null && link.length() >= 1)) {
				if (updateTime == null || pubDate == null ||
					updateTime.getTime() != pubDate.getTime())
					bRet = true;
			}
		}
		return bRet;
	}
	
	public boolean canUpdate() {
		boolean bRet = false;
		if (STYLE_FAVORITES == style)
			bRet = false;
		else {
			int nType = getChildType();
			// Channel containers can update unless they are web or page styles; article, advert
			// and form children need a link.
			if ((STYLE_FORM == style || DATA_ARTICLE == nType || DATA_ADVERT == nType)) {
				if (link != null && link.length() > 0)
					bRet = true;
			} else if (DATA_CHANNEL == nType) {
				if (STYLE_WEB != style && STYLE_PAGE != style)
					bRet = true;
			} else if (STYLE_CUSTOM == style) {
				bRet = true;
			}
		}
		return bRet;
	}
	
	private void loadChilds(int nPage) {
		int nChildType = getChildType();
		XStore store = XPSService.getInstance().getStore();
		// Stored rows with STYLE_FORM are replaced in place by XPSForm wrappers before the seq
		// sort.
		if (getDataId() == ID_ALL || DATA_CHANNEL == nChildType) {
			mChilds = new XDataArray<IXData>(8);
			store.loadDatas(XPSChannel.class, getDataId(), mChilds);
    		int nCount = mChilds.size ();
    		for (int i = 0; i < nCount; i ++) {
    			XPSChannel item = (XPSChannel)mChilds.get (i);
    			if (STYLE_FORM == item.style) {
    				XPSForm form = new XPSForm(item);
    				mChilds.set(i, form);
    			}
    		}
    		mChilds.sortBySeq();
		} else if (DATA_ADVERT == nChildType) {
			mChilds = new XDataArray<IXData>(8);
			store.loadDatas(XPSAdvert.class, getDataId(), mChilds);
		}	
		else if (DATA_ARTICLE == nChildType) {
		    // The article limit is nPage * supportPages, so page 3 with 20 per page reads 60; it
		    // stays 0 when nPage is 0.
		    int nPages = 0;
		    if (nPage > 0)
		        nPages = nPage*supportPages;
			mChilds = new XDataArray<IXData>(32);
			// The fast list variant passes null where the other lists pass "description".
			if (STYLE_LIST == style && EXTSTYLE_FAST == extStyle) {
		        store.loadDatas(XPSArticle.class, getDataId(), null, nPages, mChilds);
			} else
			    store.loadDatas(XPSArticle.class, getDataId(), "description", nPages, mChilds);
			sortChidls();
		} else if (STYLE_BOOKCASE == style) {
			XPSBookcase bookcase = new XPSBookcase(this);
			bookcase.loadChilds();
			mChilds = bookcase.mChilds;
			mChilds.sortBySeq();
		} else if (STYLE_FORM == style) {
			((XPSForm)this).loadChilds();
			if (mChilds != null)
				mChildCount = mChilds.size();
		}
	}
	
	/**
	 * @return mChilds data array, loaded from the store on first access
	 */
	public synchronized XDataArray<IXData> getChilds() {
		if (mChilds == null) {
	    	// Uses the page set by open, so the article limit covers every page opened so far.
	    	loadChilds(getUpdatePage());
		}
		return mChilds;
	}
	
	public void clearChilds() {
		mHasUpdate = 0;
		mChilds = null;
	}
	
	public void sortChidls() {
		if (null == mChilds)
			return;
		mChilds.sortBySeq();
		// Relative order is kept; for example, icons at indices 2 and 5 end up at 0 and 1. Every
		// child is cast to XPSArticle here.
		if (STYLE_PICTURE == style && EXTSTYLE_FOCUS == extStyle) {
			// move up to four articles with icons to the front
			int nCount = mChilds.size();
			int nPos = 0;
			for (int i = 0; i < nCount && nPos < 4; i ++) {
				XPSArticle article = (XPSArticle)mChilds.get(i);
				if (article.getIcon() == null || article.getIcon().length() <= 0)
					continue;
				if (nPos != i) {
					mChilds.remove(i);
					mChilds.add(nPos, article);
				}
				nPos ++;
			}
		}
	}
	
	/**
	 * With bUpdate true, the local child count, unread count and updateTime survive a refresh from
	 * fetched data.
	 */
	protected void copyFrom(XPSChannel item, boolean bUpdate) {
		setParentId(item.getParentId());
		this.guid = item.guid;
		this.style = item.style;
		this.extStyle = item.extStyle;
		this.title = item.title;
		this.pubDate = item.pubDate;
		this.link = item.link;
		this.desc = item.desc;
		this.isSecret = item.isSecret;
		this.isWithSearch = item.isWithSearch;
		this.interval = item.interval;
		this.area = item.area;
		this.Flags = item.Flags;
		setSeq(item.getSeq());
		if (!bUpdate) {
		    mChildCount = item.mChildCount;
		    mUnreadCount = item.mUnreadCount;
		    updateTime = item.updateTime;
		}
		// The icon path is copied only when the icon URL changes, so an already downloaded icon
		// for the same URL is kept.
		if (mIconUrl != item.mIconUrl) {
			if (mIconUrl == null || mIconUrl.equals(item.mIconUrl) == false) {
				mIcon = item.mIcon;
				mIconUrl = item.mIconUrl;
			} 
		}
		this.extProps = item.extProps;
		this.extData = item.extData;
		this.commentUrl = item.commentUrl;
		this.supportPages = item.supportPages;
        this.lastDate = item.lastDate;
	}

	public void setChilds(List<? extends XPSData> childs) {
		// An existing array is cleared and refilled rather than replaced, so holders of the old
		// reference see the new contents.
		if (mChilds == null) {
			mChilds = new XDataArray<IXData>();
			mChilds.addAll(childs);
		} else {
			mChilds.clear();
			mChilds.addAll(childs);
		}
	}
	
	public int updateChilds(ArrayList<IXData> items) {
		int nRet = 0;
		// Reloads from the store at page 0 and ignores any children already cached.
		loadChilds(0);
		if (items != null && mChilds != null) {
			// For later pages, the stored earlier pages are prepended to items before merging; for
			// example, page 3 with 20 per page adds up to 40 stored children, capped at the stored
			// size.
			if (getUpdatePage() > 1) {
				int nCount = (getUpdatePage() - 1) * supportPages;
				if (mChilds.size() < nCount)
					nCount = mChilds.size();
				for (int i = 0; i < nCount; i ++) {
					items.add(mChilds.get(i));
				}
			}
			int nUnread = 0;
			nRet = mChilds.updateByGuid(items);
			// Only children flagged new or modified by updateByGuid are adjusted: bookcase
			// sub-channels get extStyle moved into area, and unread articles are counted.
			if (DATA_CHANNEL == getChildType()) {
				for (IXData data : mChilds) {
					if (IXData.UPDATE_FLAG_MODIFY != data.getUpdateFlag() &&
						IXData.UPDATE_FLAG_NEW != data.getUpdateFlag())
						continue;
					XPSChannel item = (XPSChannel)data;
					if (XPSChannel.STYLE_BOOKCASE == item.style) {
						item.area = item.extStyle;
						item.extStyle = 0;
					}
				}
			} else if (DATA_ARTICLE == getChildType()) {
				for (IXData data : mChilds) {
					if (IXData.UPDATE_FLAG_MODIFY != data.getUpdateFlag() &&
						IXData.UPDATE_FLAG_NEW != data.getUpdateFlag())
						continue;
					if (!data.getFlag(IXData.DATA_FLAG_READED))
						nUnread ++;
				}
			}
			mChildCount = mChilds != null ? mChilds.size() : 0;
			mUnreadCount = nUnread;
		}
		return nRet;
	}
	
	public int getChildCount() {
	    // For channel-typed children, the count is rebuilt when it is 0 or children are loaded, by
	    // summing each child's own recursive count. Children loaded just for this are dropped
	    // again afterwards.
	    if (DATA_CHANNEL == getChildType() && (0 == mChildCount || mChilds != null)) {
	        mChildCount = 0;
	        if (null == mChilds)  {
	            getChilds();
	            for (IXData data : mChilds) {
	                mChildCount += ((XPSChannel)data).getChildCount();
	            }
	            mChilds = null;
	        } else {
    	        for (IXData data : mChilds) {
    	            mChildCount += ((XPSChannel)data).getChildCount();
    	        }
	        }
	    }
	    // If children are loaded, their list size is returned rather than the recursive sum;
	    // unloaded bookcases ask a temporary XPSBookcase.
	    if (null == mChilds) {
            if (STYLE_BOOKCASE == style) {
                XPSBookcase bookcase = new XPSBookcase(this);
                return bookcase.getChildCount();
            } else
                return mChildCount;
	    }
	    else
	        return mChilds.size();
	}

	public void setChildCount(int nCount) {
		mChildCount = nCount;
	}
	
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	public void setUnreadCount(int nCount) {
		mUnreadCount = nCount;
	}
	
	/**
	 * Breadth-first walk over stored channel rows starting at nParentId, stopping at the first
	 * descendant that needs an update; it returns false when the store is closed.
	 */
	private boolean hasUpdate(int nParentId) {
		boolean bRet = false;
        XStore store = XPSService.getInstance().getStore();
	    if (!store.isOpen())
	        return bRet;
        ArrayList<Integer> childs = new ArrayList<Integer>(4);
        childs.add(new Integer(nParentId));
        XDataArray<IXData> datas = new XDataArray<IXData>();
        while (bRet != true && childs.size() > 0) {
            store.loadDatas(XPSChannel.class, childs.get(0), datas);
            for (IXData data : datas) {
                XPSChannel column = (XPSChannel)data;
                if (column.needUpdate()) {
                    bRet = true;
                    break;
                } else if (DATA_CHANNEL == column.getChildType()) {
                    childs.add(new Integer(data.getDataId()));
                }
            }
            // The same array is reused for each queued id, so it is cleared before the next load.
            datas.clear();
            childs.remove(0);
        }
        return bRet;
	}
	
	public boolean hasUpdate() {
	    // Computed once and then served from mHasUpdate; a channel container checks itself first
	    // and then its stored descendants.
	    if (0 == mHasUpdate) {
	        
	        if (DATA_CHANNEL == getChildType()) {
	            mHasUpdate = needUpdate() ? 1 : -1;
	            if (-1 == mHasUpdate)
	                mHasUpdate = hasUpdate(getDataId()) ? 1 : -1;
	        }
	        else 
	            mHasUpdate = needUpdate() ? 1 : -1;
	    }
	    return 1 == mHasUpdate ? true : false;
    }
	
	public int updateData(IXData data) {
		XPSChannel item = (XPSChannel)data;
		int nRet = 0;
		// Same lastDate: a changed pubDate gives UPDATE_FLAG_MODIFY, a seq-only change gives
		// UPDATE_FLAG_SEQ, and no change gives 0. A different or missing lastDate copies
		// everything and clears the icon when the incoming lastDate is set.
		if (lastDate != null && lastDate.equals(item.lastDate)) {
			if (pubDate == item.pubDate || (pubDate != null && pubDate.equals(item.pubDate))) {
				if (getSeq() != item.getSeq()) {
					setSeq(item.getSeq());
					nRet = IXData.UPDATE_FLAG_SEQ;
				}
			} else {
	            pubDate = item.pubDate;
	            setSeq(item.getSeq());
	            nRet = IXData.UPDATE_FLAG_MODIFY;
			}
		} else {
			copyFrom(item, true);
			if (item.lastDate != null)
				setIcon(null);
			nRet = IXData.UPDATE_FLAG_MODIFY;
		}
		return nRet;
	}

	public void setAttributes(HashMap<String, String> attrs) {
		super.setAttributes(attrs);
		// Numeric attributes go through Integer.parseInt, which throws NumberFormatException on
		// non-numeric text.
		if (attrs.containsKey("text"))
			this.title = attrs.get("text");
		if (attrs.containsKey("childcount"))
			setChildCount(Integer.parseInt(attrs.get("childcount")));
		if (attrs.containsKey("unreadcount"))
			setUnreadCount(Integer.parseInt(attrs.get("unreadcount")));
		String s = attrs.get("type");
		if (s != null)
			this.extStyle = Integer.parseInt(s);
		// The area shift for bookcases happens only when the "extstyle" key is present and
		// extStyle is nonzero.
		if (STYLE_BOOKCASE == style) {
			if (attrs.containsKey("extstyle")) {
				if (this.extStyle != 0) {
					area = this.extStyle;
					this.extStyle = 0;
				}
			}
		}
	}
	
	public void getAttributes(HashMap<String, String> attrs) {
		super.getAttributes(attrs);
		// Only keys the caller already put in the map are filled, so callers choose fields by
		// pre-inserting keys.
		if (attrs.containsKey("childcount"))
			attrs.put("childcount", String.valueOf(mChildCount));
		if (attrs.containsKey("unreadcount"))
			attrs.put("unreadcount", String.valueOf(mUnreadCount));
	}
	
	public String getCacheUrl() {
		// Builds a file URL: cache folder, then cache file name, then a separator and index.htm.
		StringBuilder sb = new StringBuilder(256);
		sb.append("file://");
	    sb.append(XDataUtil.getDataCacheFdr(this));
	    sb.append(XDataUtil.getDataCacheFileName(this, -1));
	    sb.append(File.separatorChar);
	    sb.append("index.htm");
	    return sb.toString();
	}
	
	public String getSearchKeyword() {
	    return searchKeyword;
	}
	public void setSearchKeyword(String keyword) {
	    searchKeyword = keyword;
	}
	
	public XPSForm getUtilForm() {
		XPSForm form = null;
		// For "signin:abc" the form is looked up by "abc"; a bare "signin:" uses getForm(3). Any
		// other commentUrl returns null.
		if (commentUrl != null && commentUrl.length() >= 5) {
			if (commentUrl.startsWith("signin:")) {
				String s = null;
				if (commentUrl.length() > 7)
					s = commentUrl.substring(7);
				if (s != null)
					form = XPSService.getInstance().getForm(s);
				else
					form = XPSService.getInstance().getForm(3);
			}
		}
		return form;
	}
}
