/*
 * Lists the adapter's bonded devices and hands the tapped one's address back through setResult, so
 * it is started for a result. The visible rows and deviceAddresses are filled in the same loop, so
 * row i maps to address i.
 */
package com.drarenor.bitbaycash.printerUtility;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarenor.bitbaycash.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; a tap returns the chosen one's address under the
 * "DeviceAddress" extra.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * A field because the click listener reads it by position after onCreate returns.
     */
    private final List<String> deviceAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        List<String> deviceNames = new ArrayList<>();
        // Only already-paired devices appear; no discovery runs, so an empty bonded set gives an
        // empty list.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            // Name and address on two lines; a null name shows as "null".
            deviceNames.add(device.getName() + "\n" + device.getAddress());
            deviceAddresses.add(device.getAddress());
        }

        ListView pairedDevicesList = findViewById(R.id.pairedDevicesList);
        pairedDevicesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceNames));
        pairedDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("DeviceAddress", deviceAddresses.get(position));
                // Leaving through back instead gives RESULT_CANCELED and no "DeviceAddress" extra.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
}
