/*
 * Caches decoded bitmaps by file path in a shared singleton and evicts the least recently used
 * ones. getBitmap looks up or loads an entry and stamps lastTime on every hit; once the pool holds
 * mMaxCount entries, it first frees up to three of the oldest through releaseOld. Entries marked
 * keep are never chosen for eviction, although removeItem, releaseImage, releaseDatasIcon and
 * clear still drop them. loadImage retries a decode after running out of memory by freeing old
 * entries.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图像池(单例)，用于保存缓存的图像
 */
public class XBitmapPool {
    protected static XBitmapPool instance = null;
    /**
     * Static, so setMax on any instance changes the limit for all of them; a value below 1 turns
     * caching off for bitmaps not requested with keep.
     */
    private static int mMaxCount = 96;
    private HashMap<String, BitmapItem> items = null;

    /**
     * 构造方法
     */
    protected XBitmapPool() {
        super();
        items = new HashMap<String, BitmapItem>(16);
    }

    public static XBitmapPool getInstance() {
        if(instance == null) {
            instance = new XBitmapPool();            
        }

        return instance;
    }

    /**
     * 限制最大图像数
     * @param max
     */
    public void setMax(int max){
    	mMaxCount = max;
    }

    /**
     * 释放最旧的图像
     * @param nCount 释放数量 大于0
     * @return 成功释放部分
     */
    public int releaseOld(int nCount){
    	int nRet = 0;
    	
    	int nSize = items.size();
    	if(nSize < 1) return 0;

    	ArrayList<String> keys = new ArrayList<String>(nSize);
    	// Each round rescans every key for the oldest entry that is neither kept nor already
    	// recycled, and a round that finds none frees nothing. A null or recycled bitmap met
    	// during the scan also advances the round counter.
    	for(int i = 0; i < nCount; ++i){        
        	keys.clear();
            keys.addAll(items.keySet());
            
            String strOldPath = null;
            long nOldTime = 0;
            for(String strItem : keys){
            	BitmapItem item = items.get(strItem);
            	if(item == null || item.keep) continue;
            	if(item.bitmap == null || item.bitmap.isRecycled()){
            		++i;
            		continue;
            	}
            	
            	// nOldTime 0 means no candidate has been chosen yet.
            	if(0 == nOldTime || nOldTime > item.lastTime){
            		nOldTime = item.lastTime;
            		strOldPath = strItem;
            	}
            }

            if(strOldPath != null){
            	// Time 0 removes the entry unconditionally; the return counts only entries
            	// actually released.
            	if(removeItem(strOldPath, 0)){
            		++nRet;
            	}
            }
    	}

        return nRet;
    }

    /**
     * 解除所有资源
     */
    public void clear(boolean bRecycle){
        if (items != null) {  
        	XLog.info("XBitmapPool.clear ... " + bRecycle);
        	// Without bRecycle the bitmaps are only dropped from the pool, so callers still
        	// holding them can keep drawing.
        	if(bRecycle){
	            for (BitmapItem item : items.values()) {
	            	if(item.bitmap == null || item.bitmap.isRecycled())
	            		continue;
	                item.bitmap.recycle();
	            }
        	}
        	
            items.clear();
        }        
    }

    private BitmapItem addItem(String strPath, int parameter){
    	BitmapItem item = null;
    	Bitmap bm = loadImage(strPath, parameter);
    	if(bm != null){
            item = new BitmapItem();
            item.bitmap = bm;
            items.put(strPath, item);
    	}
    	
    	return item;
    }    
    
    private Bitmap loadImage(String strPath, int parameter){
    	if(strPath == null || strPath.length() < 1) return null;
    	
        Bitmap bm = null;
    	int i = 0;
        // Makes up to three decode attempts. Each OutOfMemoryError frees three old entries before
        // the next try, and the loop stops at once if nothing could be freed. Any other error is
        // logged and gives null.
        while(i < 3){
			try{
				bm = BitmapFactory.decodeFile(strPath);
				break;
			} catch (OutOfMemoryError e) {				
				if(releaseOld(3) < 1) //释放不成功，直接退出
					break;
			}catch (Throwable e) {
				XLog.error("XBitmapPool load image file error: ", e);
				break;
			}	
			
			++i;
		}
        
        if(bm == null) return null;

        // Parameter 1 scales the image by screen width over XConfig.ReferencedWidth. For example,
        // a 200x100 image on a 1080-wide screen with reference 720 becomes 300x150, and the
        // unscaled original is recycled.
        if(1 == parameter && XDevice.getInstance().getScreenWidth() != XConfig.ReferencedWidth){
        	int width = bm.getWidth();
        	int height = bm.getHeight();
            	XLog.debug("width is "+width +","+XDevice.getInstance().getScreenWidth() +"," +XConfig.ReferencedWidth);
            int width2 = (int) ((1.0 * XDevice.getInstance().getScreenWidth()/ XConfig.ReferencedWidth) * width);
            int height2 = (int) (1.0 * XDevice.getInstance().getScreenWidth()/ XConfig.ReferencedWidth * height);
        	XLog.debug("width2 is "+width2);
        	Bitmap bmp2 =createScaledBitmap(bm, width2, height2, Bitmap.Config.ARGB_8888);
        	bm.recycle();
        	bm = bmp2;
        }
        
        return bm;    	
    }
    
    private boolean removeItem(String strPath, long nTime){
    	boolean bRet = false;
    	if(strPath != null && strPath.length() >= 1){
        	BitmapItem item = items.remove(strPath);
        	// The entry leaves the map in every case. It counts as released, and its bitmap is
        	// recycled, only when nTime is 0 or the entry was last used at or before nTime.
        	if(item != null && (0 == nTime || item.lastTime <= nTime)) {
        		bRet = true;
                if(item.bitmap != null){
                	if(!item.bitmap.isRecycled())
                		item.bitmap.recycle();
                	item.bitmap = null;
                }
        	}
    	}
    	
    	return bRet;
    }

	public Bitmap loadBitmap(String strPath){
    	// Decodes without touching the pool, so the caller alone holds the result.
    	return loadImage(strPath, 0);
    }
	
	public Bitmap getBitmap(String strPath){
		return getBitmap(strPath, 0, false);		
	}

    /**
     * 获取图像
     * @param strPath 文件路径
     * @param parameter 附加参数
     * @param bKeep true使用后不释放 fasle 使用后释放
     * @return 图像对象或null
     */
    public Bitmap getBitmap(String strPath, int parameter, boolean bKeep){
    	if(strPath == null || strPath.length() < 1){  
    		return null;
    	}
    	
    	Bitmap bRet = null;
        BitmapItem item = items.get(strPath);
        if(item == null){
        	// With caching off, a request without keep is decoded and handed over uncached, while
        	// a kept one is still stored.
        	if(mMaxCount < 1) {
        		if(!bKeep) 
        			return loadImage(strPath, parameter);

        		item = addItem(strPath, parameter);
        	}
        	else if(items.size() < mMaxCount)
                item = addItem(strPath, parameter);
        	else{
        		// At capacity, if no entry can be freed, the call returns null rather than growing
        		// past the limit.
        		if(releaseOld(3) > 0){ //3个
        			item = addItem(strPath, parameter);
        		}
                
        	}
        }

        if(item != null){
        	// keep is sticky: a later call with bKeep false does not clear it.
        	if(bKeep) item.keep = true;
        	item.lastTime = System.currentTimeMillis();
        	if(item.bitmap != null && !item.bitmap.isRecycled())
        		bRet = item.bitmap;
        	else{
        		// A cached bitmap that was recycled elsewhere is evicted and loaded again.
        		removeItem(strPath, 0);
        		bRet = getBitmap(strPath, parameter, bKeep); ///仅递归一次
        	}
        }
        
        return bRet;
    }

    /**
     * 载入项目的图像
     * @param datas
     */
    public void loadDatasIcon(List<IXData> datas){
        // Warms the cache with each item's icon path; unlike releaseDatasIcon, a null list is not
        // checked here.
        for(IXData data : datas){
            getBitmap(XDataUtil.getDataIcon(data));
        }
    }

    /**
     * 释放项目的图像
     * @param datas
     */
    public void releaseDatasIcon(List<IXData> datas, long nTime){
    	if(datas != null){
	        for(IXData data : datas){
	        	removeItem(XDataUtil.getDataIcon(data), nTime);
	        }
    	}
    }
    
    /**
     * 释放临时图像
     * @param strPath
     */
    public void releaseImage(String strPath){
    	removeItem(strPath, 0);
    }

    /**
     * Stretches to exactly dstW by dstH, so the aspect ratio may change. If the target bitmap
     * cannot be created, it logs and returns null.
     */
    public Bitmap createScaledBitmap( Bitmap putBitmap, int dstW, int dstH, Bitmap.Config dstConfig){
    	Bitmap bRet = null;
        try{
        	bRet = Bitmap.createBitmap(dstW, dstH, dstConfig);
            Canvas canvasTemp = new Canvas(bRet);
            canvasTemp.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));

            Paint p = new Paint();
            p.setDither(true);
        	Matrix m = new Matrix();
        	float fSX = (float)dstW / (float)putBitmap.getWidth();
        	float fSY = (float)dstH / (float)putBitmap.getHeight();
            m.postScale(fSX, fSY);
            canvasTemp.drawBitmap(putBitmap, m, p);
        }
        catch (Throwable ex){
        	XLog.error("XBitmapPool createScaledBitmap error: ", ex);
        }
        return  bRet;
    }

    /**
     * 创建倒影
     * @param image 原始图像
     * @param maxWidth 需求的最大宽度 0表示不限制
     * @param maxHeight 需求的最大高度 0表示不限制
     * @param gap 间隔
     * @return
     */
    public Bitmap createReflectionImage(Bitmap image, int maxWidth, int maxHeight, int gap){
    	try{
    		int nWidth = image.getWidth();
	        int nHeight = image.getHeight();

	        float fScale = 1;
	        // Shrinks only when both sides exceed the limits, using the larger ratio so both
	        // limits stay covered, e.g. 400x300 with max 200x100 uses 0.5, giving 200x150. Both
	        // limits 0 keep the size.
	        if(nWidth > maxWidth && nHeight > maxHeight && (maxWidth > 0 || maxHeight > 0)){
	        	float f1 = (1f * maxWidth) / nWidth;
	        	float f2 = (1f * maxHeight) / nHeight;
	        	if (f1 < f2)
	        		fScale = f2;
	        	else
	        		fScale = f1;
	        }

    		Matrix matrix = new Matrix(); 
	        // Flips the image upside down and squeezes the copy to three quarters of the scaled
	        // height, so the reflection is shorter than the picture.
	        matrix.preScale(1, -1); 
	        matrix.postScale(fScale, fScale * 3 / 4);
	
	        // 创建倒影图片
	        Bitmap rImage = Bitmap.createBitmap(image, 0, 0, nWidth, nHeight, matrix, false);
	        rImage.getWidth();
            rImage.getHeight();
    		// The canvas is 1.5 times the scaled height: the picture on top, then a gap strip in
    		// the default black paint, then the reflection.
    		Bitmap combineImage = Bitmap.createBitmap((int)(nWidth*fScale), (int)(nHeight * 3 / 2 * fScale) , Bitmap.Config.ARGB_8888);
    		Canvas canvasRef = new Canvas(combineImage);
    		if(1 != fScale){
	            Paint p = new Paint();
	            p.setDither(true);
	        	Matrix m = new Matrix();
	            m.postScale(fScale, fScale);
    			canvasRef.drawBitmap(image, m, p);    	
    		}
    		else{
    			canvasRef.drawBitmap (image, 0, 0, null); 
    		}

            Paint deafaultPaint = new Paint();   
            canvasRef.drawRect(0, nHeight*fScale, nWidth *fScale, nHeight * fScale + gap, deafaultPaint);   
            canvasRef.drawBitmap (rImage, 0, nHeight*fScale + gap, null);
            
            Paint paint = new Paint();   
            // DST_IN keeps existing pixels only as opaque as the gradient, fading everything below
            // the picture from half alpha to fully transparent at the bottom.
            LinearGradient shader = new LinearGradient(0, fScale * nHeight, 0, combineImage.getHeight(), 0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP);  
            paint.setShader(shader );  
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvasRef.drawRect(0,nHeight*fScale, nWidth *fScale, combineImage.getHeight(), paint);   

            // Only the temporary flipped copy is recycled; the source image stays with the caller.
            if(!rImage.isRecycled())
                rImage.recycle();
            
            return combineImage;
    	}
        catch (Throwable ex){
        	XLog.error("DoReflection error:",ex);
        	return null;
        }        
    }

    /**
     * A cache entry: lastTime is the last getBitmap hit in ms and stays 0 until the first one,
     * while keep shields the entry from releaseOld.
     */
    class BitmapItem {
        Bitmap bitmap = null;
        long lastTime = 0;
        boolean keep = false;
    }

}
