// Stands in for the Connect SDK calls the app makes: the dialog listing the compatible devices the
// discovery found, by name.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

import java.util.ArrayList;

public class DevicePicker {
	private final Activity activity;

	public DevicePicker(Activity activity) {
		this.activity = activity;
	}

	/** A click hands the listener the list (getItemAtPosition gives the ConnectableDevice) and closes the dialog. */
	public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(activity);
		// A snapshot of the devices found before the call, so later finds never appear; Connect
		// SDK's picker list updates as discovery goes on.
		list.setAdapter(new ArrayAdapter<ConnectableDevice>(activity, android.R.layout.simple_list_item_1,
				new ArrayList<ConnectableDevice>(DiscoveryManager.getInstance().getCompatibleDevices().values())));
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position, id);
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
