/*
 * Lists Wi-Fi networks as wifi_item rows, each with a name and a signal icon level. The list may
 * hold ScanResult or WifiConfiguration objects. Every helper checks only the first element's type
 * and then reads each row as that type, so the list has to hold one type throughout.
 */
package app.ui.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderix.qrcode.scanner.reader.free.R;

import java.util.List;

public class WifiListAdapter<T> extends ArrayAdapter {
    private List<T> scanResults;
    private Context context;

    public WifiListAdapter(Context mContext, int textViewResourceId, List wifiSSIDs) {
        super(mContext, textViewResourceId, wifiSSIDs);
        this.scanResults = wifiSSIDs;
        this.context = mContext;
    }

    private String getSsid(Object rowElement) {
        String ssid = "";
        // get(0) is only reached from getView, which runs only when the list has rows.
        if (scanResults.get(0) instanceof ScanResult) {
            ScanResult scanResult = (ScanResult) rowElement;
            // A null row, a null SSID or one that is blank after trimming all give "no data".
            if (scanResult != null && scanResult.SSID != null && !"".equalsIgnoreCase(scanResult.SSID.trim())) {
                ssid = scanResult.SSID;
            } else {
                return "no data";
            }
        } else if (scanResults.get(0) instanceof WifiConfiguration) {
            WifiConfiguration currentWifi = (WifiConfiguration) rowElement;
            if (currentWifi != null && currentWifi.SSID != null && !"".equalsIgnoreCase(currentWifi.SSID.trim())) {
                ssid = currentWifi.SSID;
            } else {
                return "no data";
            }
        } else {
            return "no data";
        }

        // Every double-quote character is removed, so a stored name written as "Home" with quotes
        // shows as Home.
        return ssid.replace("\"", "");
    }

    private int getSignalLevel(Object model) {
        // WifiConfiguration rows have no signal reading, so they keep this default, the top of the
        // 0 to 4 range.
        int signalLevel = 4; // Default level when there is no scan result
        if (scanResults.get(0) instanceof ScanResult) {
            ScanResult scanResult = (ScanResult) model;
            // calculateSignalLevel maps the RSSI in dBm onto five buckets, 0 to 4, which
            // setImageLevel uses to pick the icon.
            signalLevel = WifiManager.calculateSignalLevel(scanResult.level, 5);
        }
        return signalLevel;
    }

    public View getView(
            int position, View oldView, ViewGroup parent) {
        View view = oldView;
        // A recycled row is reused as it is; only when none is given is wifi_item inflated.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.wifi_item, parent, false);
        }

        Object wifiObject;
        // Any list whose first element is not a ScanResult is read as WifiConfiguration, and a
        // different element type fails this cast.
        if (scanResults.get(0) instanceof ScanResult) {
            wifiObject = (ScanResult) getItem(position);
        } else {
            wifiObject = (WifiConfiguration) getItem(position);
        }

        TextView tv = view.findViewById(R.id.wifi_name);
        tv.setText(getSsid(wifiObject));
        ImageView img = view.findViewById(R.id.wifi_img);
        img.setImageLevel(getSignalLevel(wifiObject));

        return view;
    }
}
