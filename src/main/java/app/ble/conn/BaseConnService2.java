/*
 * Abstract Android Service that keeps one BLE GATT link to a device address: onCreate loads
 * preferences and the BluetoothAdapter, connect2 opens or reuses the GATT, and gattCallback
 * receives its events. Subclasses store the BluetoothGatt and report whether the user asked to
 * disconnect. Three handler and runnable pairs share the service's state: reconnHandler with
 * reconnectRunnable for retries, discoverHandler with discoverTimeoutRunnable, and handler with
 * idleTimeoutRunnable. onDestroy removes all three before disconnecting and closing. Incoming
 * characteristic values are turned into unsigned byte lists, broadcast, and passed to
 * handleCharacteristic.
 */
package app.ble.conn;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import app.log.LogFormatter;
import app.seiko.log.LogUtil;

import com.spark.reac.seikoclock_b01.MyApplication;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

import java.util.ArrayList;
import java.util.UUID;

/**
 *   标准的连接流程  2
 */

public abstract class BaseConnService2 extends Service implements GattOperations
{
	/**
	 * Subclasses hold the GATT instance; close(), disconnect() and connect2 read and replace it
	 * only through this getter and setter pair.
	 */
	public abstract BluetoothGatt getBluetoothGatt();  //取值
	public abstract void setBluetoothGatt(BluetoothGatt bluetoothGatt);  
	public abstract boolean isUserDisconnect();  
	
    /**
     * close() resets this to 0.
     */
    public int connectionState = 0;

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    public static String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    public SharedPreferences prefs;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Last address passed to connect2; closeAndReconnect reconnects to it and sendConnectOrder
     * puts it in its broadcast.
     */
    public String deviceAddress;
    public BluetoothManager bluetoothManager;
    public Handler reconnHandler;
    
    /**
     * Set false in onCreate and true in onDestroy; closeAndReconnect checks it to choose between
     * stopping and reconnecting.
     */
    public boolean userDisconnect;
    public static int lastRssi = 100;

	//连接超时检测
    public Handler discoverHandler = new Handler();
    /**
     * Removed from discoverHandler in onDestroy so it cannot run after the service is gone.
     */
    public Runnable discoverTimeoutRunnable = new DisconnectTask(this);
    
    /**
     * Fetches the BluetoothManager once and caches it, but re-reads the adapter on each call;
     * returns false after logging when either is unavailable, leaving bluetoothAdapter null so
     * connect2 and disconnect refuse to run.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }
        return true;
    }

    // -------------------   重新开启蓝牙执行标准连接  --------------------------------------------	
	/* 重启蓝牙 */
	public void restartBluetooth()
	{
		LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn",
				"Bluetooth restart   !!!");

		// Touches no Bluetooth state itself; it only queues reconnectRunnable on reconnHandler to
		// run as soon as possible.
		reconnHandler.post(reconnectRunnable);
	}   
	
    //发送连接广播
    public boolean sendConnectOrder(){
		// Only when Build.VERSION.RELEASE equals exactly "6.0" does this cancel the pending
		// reconnect, broadcast a connect order and return true; any other release string, such as
		// "6.0.1", returns false and leaves retry scheduling to the caller.
		String version=Build.VERSION.RELEASE;
		LogUtil.verbose(getLogTag(), "系统version："+version);
		if (version.equals("6.0"))
		{//指定读取系统版本为6.0系统
			String logTag = getLogTag();

			//关闭
			reconnHandler.removeCallbacks(reconnectRunnable);

			// The action suffix 1 to 5 is picked by matching getLogTag() against the simple names
			// BLEservice1 to BLEservice5; an unmatched tag sends an Intent with no action.
			Intent ordIntent = new Intent();

			//准备广播分配的绑定连接
			if (logTag.equals(BLEservice1.class.getSimpleName())) {
				ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
			} else if (logTag.equals(BLEservice2.class.getSimpleName())) {
				ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
			} else if (logTag.equals(BLEservice3.class.getSimpleName())) {
				ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
			} else if (logTag.equals(BLEservice4.class.getSimpleName())) {
				ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
			} else if (logTag.equals(BLEservice5.class.getSimpleName())) {
				ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
			}

			// Carries deviceAddress so the receiver knows which device to connect.
			ordIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
			//发送广播
			this.sendBroadcast(ordIntent);
			return true;
		}
		return false;
    }


	/**
	 * No-op when no GATT is held; otherwise closes it, swallowing any exception, then drops the
	 * reference, which makes the next connect2 build a new GATT instead of reusing one.
	 */
	public void close() {
        if (getBluetoothGatt() == null) {
            return;
        }
        try{
        	getBluetoothGatt().close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        setBluetoothGatt(null);
        connectionState = 0;
    }

    /**
     * Only requests a disconnect; the GATT stays open until close(), and the outcome arrives later
     * as a connection-state callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || getBluetoothGatt() == null) {
            LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        getBluetoothGatt().disconnect();
    }    

	/**
	 * 产生1-3倍的baseTime
	 *
	 * @return
	 */
	public final int randomizeDelay(int baseTime)
	{
		// Math.random() is in [0,1), so factor is in [1,3); with baseTime 15000 a random 0.5 gives
		// factor 2.0 and 30000 ms, and the int cast drops any fraction.
		double factor = Math.random() * 2.0 + 1.0;
		int connTime = (int) (factor * baseTime);
		LogUtil.error(getLogTag(), "connTime:" + connTime);
		return connTime;
	}

    @Override
    public void onCreate() {
    	
    	LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onCreate");  /*这个方法是第一个运行*/
    	userDisconnect = false; //初始化这个值
        super.onCreate();       

        // MODE_MULTI_PROCESS makes the preferences reload values written by another process.
        prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", Context.MODE_MULTI_PROCESS);
        // A failed init is only logged; the service keeps running with a null adapter, so connect2
        // then returns false.
        if (!initBluetooth()) {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "BLE initialize error!!!");
        } 
    }

    @Override
    public void onDestroy() {
    	LogUtil.error(getLogTag(), "onDestroy()");
    	
    	// Set before teardown so closeAndReconnect stops the service instead of reconnecting.
    	userDisconnect = true;
    	
    	// Pending callbacks are removed before disconnect and close so none of them runs against a
    	// closed GATT.
    	if(reconnHandler != null)
        {
	    	reconnHandler.removeCallbacks(reconnectRunnable);
	    	LogUtil.verbose(getLogTag(), "reConnHandler.removeCallbacks(reConnRun)");
        }

        if (handler!= null) {
            handler.removeCallbacks(idleTimeoutRunnable);
        }
        if (discoverHandler!= null) {
        	discoverHandler.removeCallbacks(discoverTimeoutRunnable);
        }  
        
		// disconnect must come before close: close() nulls the GATT, after which disconnect()
		// would find nothing to disconnect.
		disconnect();
		close();
		
		//解除action绑定
		Intent ordIntent = new Intent();
		// The same UNBIND_SERVICE_1 action is broadcast whichever BLEservice subclass is stopping.
		ordIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_1");
		this.sendBroadcast(ordIntent);

		LogUtil.error(getLogTag(), "onDestroy() 结束");
		super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }
	
	/**
	 * 等待连接超时，进入该方法
	 */
	public Runnable reconnectRunnable = new ReconnectTask2(this);
    
    /**
     * Reuses the existing GATT when the address matches the stored one, returning what connect()
     * reports; otherwise closes any old GATT, opens a new one via connectGatt and records the
     * address. true means an attempt started, not that the link is up.
     */
    public boolean connect2(final String address) {
    	LogUtil.error(getLogTag(), "connect() : address:"+address);
		if (bluetoothAdapter == null || address == null){
			LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device.  Try to reconnect.
		if (deviceAddress != null && address.equals(deviceAddress) && getBluetoothGatt() != null) {
		   LogUtil.debug(getLogTag() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
			if (getBluetoothGatt().connect()) {
				LogUtil.verbose(getLogTag(), "connect:true");
		        return true;
			} else {
				LogUtil.verbose(getLogTag(), "connect:false");
			    return false;
			}
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			   LogUtil.warn(getLogTag() + "_BaseConn", "Device not found.Unable to connect.");
			
		    return false;
		}
		// A GATT left from another address is closed before the new one replaces it.
		close();
		// autoConnect is false when MyApplication.versionSupported is set and true otherwise; with
		// true, Android waits for the device to come in range instead of failing the attempt
		// quickly.
		if(MyApplication.versionSupported) {
		 setBluetoothGatt(device.connectGatt(this, false, gattCallback));
		} else {
		 setBluetoothGatt(device.connectGatt(this, true, gattCallback));	
		}
		LogUtil.debug(getLogTag() + "_BaseConn", "Trying to create a new connection");
		// Stored only after a new GATT is requested; the reuse path above leaves it as it is
		// because it already matches.
		deviceAddress = address;
        return true;
    }
    
    // --------------------- 读取数据广播发送 broadcast --------------------------------------------
    
    public final BluetoothGattCallback gattCallback = new GattCallback2(this);       

public Handler handler = new Handler();
    public Runnable idleTimeoutRunnable = new IdleTask(this);

    /**
     * data goes under the extra "data" and the device address under "CONN_DEVICE_ADDRESS", each
     * only when non-null; processCharacteristic passes a null gatt, so its broadcasts carry no
     * address.
     */
    public final void broadcastValues(final String action, ArrayList<Integer> data, BluetoothGatt gatt) {
        final Intent intent = new Intent(action);
        
        if (data != null) {
            intent.putExtra("data", data);
        }
        if (gatt != null) {
            intent.putExtra("CONN_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        }
        sendBroadcast(intent);
    }
    
    /**
     * Each byte of the value becomes an unsigned int, so bytes 0x01 0xFF give [1, 255]; the list
     * is broadcast and then handed with the original characteristic to handleCharacteristic.
     */
    public final void processCharacteristic(String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        ArrayList<Integer> intValues = new ArrayList<>();
        byte[] data = characteristic.getValue();
        for (int i = 0; i < data.length; i++) {
            intValues.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i));
        }
        LogUtil.info( LogFormatter.appendPrefixed(this, new StringBuilder(), "_BaseConn"), "received:" + intValues);
        broadcastValues(action, intValues, null);
        handleCharacteristic(intValues, characteristic, action, gatt);
    }    

    public boolean enableNotification(BluetoothGatt gatt) {
        // The service is looked up by getUuid(32) and its characteristic by getUuid(34); if either
        // is missing the method returns false before anything is written.
        BluetoothGattService service = gatt.getService(getUuid(32));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(getUuid(34));
        if (characteristic == null) {
            return false;
        }
        // The local notification flag is set first, and its result is what the method returns
        // whatever happens to the descriptor write.
        boolean notificationEnabled = gatt.setCharacteristicNotification(characteristic, true);
                    
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
        // The descriptor write tells the device itself to start sending; it is queued, and its
        // result comes back in a descriptor-write callback.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        getBluetoothGatt().writeDescriptor(descriptor);
           
        return notificationEnabled;
    }
	
    /**
     * Disconnect 如果用户已经选择断开连接则结束服务，否则执行断开连接然后重连。
     */
	public static void closeAndReconnect(BaseConnService2 baseConnService){
		if (baseConnService.userDisconnect) {  //是否断开连接了
			baseConnService.sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE"));
		} else {
			// Because close() nulls the GATT, connect2 skips its reuse path and opens a fresh
			// connection to the saved address.
			baseConnService.disconnect();
			baseConnService.close();
			LogUtil.verbose(baseConnService.getLogTag(), "connect:closeAndReConnect()");
			baseConnService.connect2(baseConnService.deviceAddress);
		}

	}


}
