/*
 * Adapts a list of Wi-Fi scan results to list rows, each showing the network's SSID and whether it
 * matches the SSID that WifiHelper currently reports. Rows are inflated once and then reused
 * through a WifiItem holder kept in the view's tag. A fresh row gets a BtnClickHandler wrapping an
 * ItemClick, and the int-id click paths refresh isCanToLink from WifiHelper.
 */
package com.cylaro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.melmenix.WifiItem;
import com.event.BtnClickHandler;
import com.event.BtnClickTypeEnum;
import com.event.IBtnClick;
import com.event.IClick;
import com.utils.WifiHelper;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts true and changes only when ImgBtnClickHandler runs after a click.
     */
    private boolean isCanToLink = true;
    private boolean isListStyle = true;
    private LayoutInflater inflater;
    private List<ScanResult> wifiInfoList;
    private String TAG = "WifiAdapter";
    private Dialog confirmDialog = null;
    private Button confirmDialog_cancelBtn = null;
    private Button confirmDialog_confirmBtn = null;
    /**
     * The caller's list is held by reference, not copied, so rows reflect whatever that list holds
     * when the view redraws.
     */
    public WifiAdapter(Context context, List<ScanResult> mWifiList, boolean showStyle)
	{
		this.context = context;
        this.wifiInfoList = mWifiList;
        inflater = LayoutInflater.from(context);
        isListStyle = showStyle;
	}

	@Override
	public int getCount() {
        // A null list yields zero rows, so the list view never asks getItem or getView for a
        // position.
        return wifiInfoList != null ? wifiInfoList.size() : 0;
    }

	@Override
	public Object getItem(int pos) {
        return wifiInfoList.get(pos);
    }

	@Override
	public long getItemId(int pos) {
        // The id is just the position, so it follows reordering rather than a network.
        return pos;
    }

	@SuppressLint("NewApi")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
        View view = null;
        WifiItem wifiItem;
        // A null convertView means a new row: inflate it, look up its child views once and cache
        // them in a holder.
        if (convertView == null) {
        	// wifi_item_hos is the only row layout, for either style
            view = inflater.inflate(R.layout.wifi_item_hos, null);
        	wifiItem = new WifiItem();
        	wifiItem.wifiName = view.findViewById(R.id.wifiName);
			wifiItem.wifiState = view.findViewById(R.id.wifiState);
			try {
				wifiItem.wifiICO = view.findViewById(R.id.wifiICO);
			} catch (Exception e) {
			}
			
			// Recycled rows read this tag back, skipping the findViewById lookups.
			view.setTag(wifiItem);
			
            // 设置唯一标识
            view.setOnClickListener(new BtnClickHandler(wifiInfoList.get(pos).SSID,new ItemClick(), context, BtnClickTypeEnum.Btn));
        }else{
        	wifiItem = (WifiItem)convertView.getTag();
        	view = convertView;
        }
        // Any exception while filling the row, such as one from WifiHelper, is logged, and the row
        // is returned partly filled.
        try {
            String temSSID = wifiInfoList.get(pos).SSID;
        	wifiItem.wifiName.setText(temSSID);

			// Quote characters are removed from the current SSID before comparing, and only the same
			// name marks the row as connected, e.g. "\"HomeNet\"" becomes HomeNet.
			if (WifiHelper.getInstance().GetSSID().replace("\"", "").equals(temSSID))
				wifiItem.wifiState.setText(R.string.wifiState1);
			else
				wifiItem.wifiState.setText(R.string.wifiState2);
			// The icon is set to wifi_off whichever state text was chosen.
			wifiItem.wifiICO.setImageResource(R.drawable.wifi_off);
		} catch (Exception e) {
			Log.d("myTest", e.getMessage());
		}
 
        return view;
	}
	
	/**   
	 * 主页Imgbtn点击事件处理器
	 * @param deviceID
	 */
	private void ImgBtnClickHandler(int deviceID)
	{	
		// The click's only effect is to record whether WifiHelper reports a Wi-Fi connection.
		isCanToLink = WifiHelper.getInstance().IsWifi();
		
	}
	
	/**   
	 * 列表项点击事件处理类
	 *    
	 */
	class ItemClick implements IBtnClick {

		@Override
		public void BtnClick(int deviceID) {
	    	Log.d(TAG, "BtnClick(int deviceID)");  

			ImgBtnClickHandler(deviceID);
		}

		@Override
		public void BtnClick(String ID) {
			 
		}

		@Override
		public void BtnClick(BtnClickTypeEnum btnClickType,int deviceID) {
			// The typed int-id overload takes the same path as the plain int one.
			ImgBtnClickHandler(deviceID);
		}

		public void BtnClick(View contentView, String ID) {
			
		}
		
		@Override
		public void BtnClick(BtnClickTypeEnum btnClickType, String ID) {
			
		}

		@Override
		public void BtnClick(BtnClickTypeEnum btnType, Context activity,Object[] params) {
			
		}

		@Override
		public void BtnClick(Object[] params) {
			
		}

	}

	/**   
	 * 提示是否删除设备的弹出框点击事件   
	 */
	 public class confirmPopConfirmClick implements IClick
	 {

		public void BtnClick(String params) {

		}
		 
	}

	 /**   
	 * 提示是否删除设备的弹出框点击事件   
	 */
	 public class confirmPopCancelClick implements IClick
	 {

		public void BtnClick(String params) {
			closeConfirmDialog();
		}
		 
	}

	/**   
	 * 关闭删除设备弹出窗体   
	 */
	 private void closeConfirmDialog()
	 {
		 // Dismisses only when showing, so calling it on a hidden dialog has no effect.
		 if(confirmDialog.isShowing())
			{
				confirmDialog.dismiss();
			}
	 }
	 
	 private	String delDeviceID = "";
		/**   
		 * 显示设备确认
		 *    
		 */
		private void showConfirmDialog(String deviceID)
		{
			 
		}
		
}
