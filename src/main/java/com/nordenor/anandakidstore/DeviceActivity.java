/*
 * Shows each bonded Bluetooth device as a "name\naddress" row and returns the tapped one's address
 * to the caller. The result is set to RESULT_CANCELED up front, so leaving without a tap reports a
 * cancel; a tap replaces it with RESULT_OK and the address, then finishes.
 */
package com.nordenor.anandakidstore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** Lists the paired Bluetooth devices; the one tapped is returned as "device_address". */
public class DeviceActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        setResult(RESULT_CANCELED);

        // Filled in step with the adapter rows below, so list position i and addresses.get(i)
        // always name the same device.
        final List<String> addresses = new ArrayList<>();
        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
            addresses.add(device.getAddress());
        }
        ListView list = findViewById(R.id.paired_devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the ListView backed by that adapter, so it is always a valid
                // index into addresses.
                setResult(RESULT_OK, new Intent().putExtra("device_address", addresses.get(position)));
                finish();
            }
        });
    }
}
