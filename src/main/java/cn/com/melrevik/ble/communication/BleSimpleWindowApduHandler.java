/*
 * Sends APDUs to a BLE device over the framed protocol in single-window, stop-and-wait mode, and
 * returns the reassembled reply. connect must run first: it opens the link, finds the read/write
 * characteristic and exchanges a CONNECT frame. transceive writes each 16-byte chunk and waits up
 * to one second for that chunk's reply. If the last reply is chained, it sends ACK frames to fetch
 * more DATA frames. The GATT callback keeps only the first package that arrives after each write,
 * and transceiveDataFrame recovers from a timeout with a resend or a NAK depending on the phase.
 */
package cn.com.melrevik.ble.communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import cn.com.melrevik.ble.business.ApduBusiness;
import cn.com.melrevik.ble.packet.Package;
import cn.com.melrevik.ble.packet.PackageType;
import cn.com.melrevik.ble.packet.exception.FMPackageParseException;
import cn.com.melrevik.script.exception.FMScriptHandleException;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.log.FMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BleSimpleWindowApduHandler extends BleApduHandler {

    private static final String TAG = "BleSimpleWindowApduHandler";

    private Context context;
    private static BleSimpleWindowApduHandler instance = null;

    private Object locked = new Object();
    /**
     * Set once a package is stored for the current write; the callback ignores later notifications
     * until the next write clears it.
     */
    private boolean isGetDataResponseCompleted = false;
    private Package responsePackage = null;
    private ByteArrayOutputStream responseResults = new ByteArrayOutputStream();
    /**
     * True once the ACK phase starts; it switches timeout recovery in transceiveDataFrame from NAK
     * to a plain resend.
     */
    private boolean isAck = false;

    private String remoteAddress = null;
    private FMLog logger = null;
    private BluetoothGattCharacteristic writeReadCharacteristic = null;

    private static final byte EQUIPMENT_ID = 0X00;
    private static final int WINDOWS_COUNT = 1;
    private static final int MAX_LENGTH = 16;
    /**
     * One second for every wait; also sent to the device in the CONNECT frame.
     */
    private static final int TIMEOUT_COMMUNICATION = 1000;

	private boolean isConnected = false;

	private BleSimpleWindowApduHandler() {

	}

    public static BleApduHandler  getInstance() {
        if (instance == null) {
            instance = new BleSimpleWindowApduHandler();
        }
        return instance;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setRemoteAddress(String address) {
        this.remoteAddress = address;
    }

    @Override
    public void setLogger(FMLog logger) {
        this.logger = logger;
    }

    @Override
    public boolean connect() {
        if (linkConnect()) {
            connectFrame();
        }
        return isConnect();
    }

    @Override
    public byte[] transceive(byte[] apdu) throws FMScriptHandleException {
        if (!this.isConnect()) {
            throw new FMScriptHandleException((isLinkConnect() ? "协议层未正常连接" : "底层链接未正常连接"));
        }

        try {
            // Reset on each call so timeouts while the request is sent use NAK recovery.
            isAck = false;

            responseResults.reset();

            // 转换APDU
            byte[] apduRequestBuffer = ApduBusiness.transfer(apdu.clone());

            Package resposePackage = null;

            // 发送APDU数据包
            for (int beginIndex = 0; beginIndex < apduRequestBuffer.length; ) {
                int endIndex;
                if ((beginIndex + MAX_LENGTH) < apduRequestBuffer.length) {
                    endIndex = beginIndex + MAX_LENGTH;
                } else {
                    endIndex = apduRequestBuffer.length;
                }

                Package dataPackage = Package.boxDataPackage(
                        FM_Bytes.copyOfRange(apduRequestBuffer, beginIndex, endIndex),
                        (beginIndex + MAX_LENGTH) < apduRequestBuffer.length);

                // Waits for the reply to each chunk before writing the next; any null reply ends
                // the whole call with null.
                resposePackage = transceiveDataFrame(dataPackage);

                if (resposePackage == null) {
                    makeLogger("DATA帧返回为空");
                    return null;
                }

                // Only DATA replies add body bytes; other reply types are skipped.
                if (resposePackage.getType() == PackageType.DATA) {
                    responseResults.write(resposePackage.getPackageBody().toData());
                }
                beginIndex = endIndex;
            }

            // Follows the chaining bit of the latest reply, e.g. a reply split over three frames
            // costs two ACK rounds.
            while (resposePackage.getPackageHead().isChanning()) {
                isAck = true;
                Package ackPackage = Package.getPackage(PackageType.ACK);
                resposePackage = transceiveDataFrame(ackPackage);

                if (resposePackage == null) {
                    makeLogger("ACK帧返回为空");
                    return null;
                }

                if(resposePackage.getType() == PackageType.DATA) {
                    responseResults.write(resposePackage.getPackageBody().toData());
                }
            }
            // The concatenated bodies of all DATA replies are decoded here.
            return ApduBusiness.getResult(responseResults.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void close() {
        // Logs and skips only when both the protocol and the link are down; otherwise DISCONNECT
        // is sent if connected and the link is closed if open.
        if (!isConnected && !super.isConnect()) {
            makeLogger("当前连接已经断开");
        } else {
            if (isConnected) {
                disConnectFrame();
            }

            if (super.isConnect()) {
                super.close();
            }
        }
    }

    @Override
    public boolean isConnect() {
        return isConnected && super.isConnect();
    }

    /**
     * 此处返回为原始数据包
     */
    private Package transceiveControlFrame(Package controlPackage) {

        // Single attempt without retry; the write happens under the lock so the callback cannot
        // notify before the wait begins.
        Package result = null;

        try {
            synchronized (locked) {
                responsePackage = null;
                isGetDataResponseCompleted = false;
                writeCharacteristic(controlPackage);
                locked.wait(TIMEOUT_COMMUNICATION);
            }
            if (isGetDataResponseCompleted && responsePackage!=null) {
                result = responsePackage;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Returns the reply, or recovers once after a timeout. In the ACK phase the same frame is
     * resent and only a DATA reply is accepted. Otherwise a NAK is sent: a DATA reply is taken as
     * the result, an ACK reply causes the original frame to be resent once with any reply
     * accepted, and any other reply gives null.
     */
    private Package transceiveDataFrame(Package dPackage) {
        Package result = null;
        try {
            synchronized (locked) {
                responsePackage = null;
                isGetDataResponseCompleted = false;
                writeCharacteristic(dPackage);
                locked.wait(TIMEOUT_COMMUNICATION);
            }
            if (isGetDataResponseCompleted && responsePackage!=null) {
                result = responsePackage;
            } else if (isAck){
                responsePackage = transceiveControlFrame(dPackage);
                if (responsePackage == null) {
                    makeLogger("重发ACK返回为空");
                } else if (responsePackage.getType() == PackageType.DATA) {
                    result = responsePackage;
                } else {
                    makeLogger("ACK返回后不为DATA,数据:"
                            + FM_Bytes.bytesToHexString(responsePackage.toData()));
                }
            } else {
                responsePackage = transceiveControlFrame(Package.getPackage(PackageType.NAK));
                if (responsePackage == null) {
                    makeLogger("重发NAK返回为空");
                } else if (responsePackage.getType() == PackageType.DATA) {
                    result = responsePackage;
                } else if (responsePackage.getType() == PackageType.ACK) {
                    result = transceiveControlFrame(dPackage);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * With no characteristic the frame is only logged and dropped, so the caller times out.
     */
    private void writeCharacteristic(Package dataPackage) {
        // 写发送APDU包
        if (writeReadCharacteristic == null) {
            makeLogger("读写特征值未找到");
        } else {
            super.writeCharacteristic(writeReadCharacteristic, dataPackage.toData());
        }
    }


    /**
     * Unlike the log of the multi-window handler no prefix is added; context must be set before
     * any call, since each line is broadcast.
     */
    private void makeLogger(String log) {
        if (logger != null) {
            logger.debug(TAG, log);
        }
        broadcastUpdate(log);
    }

    private void broadcastUpdate(String extraData) {
        final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_DEBUG");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", extraData);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean connectFrame() {

        if (!super.isConnect()) {
            makeLogger("底层链路未连接");
            return (isConnected=false);
        }

        // CONNECT carries 1000 ms timeout, 16-byte frame length, equipment id 0 and one window.
        Package connectedPackage = transceiveControlFrame(
                Package.boxConnectPackage(
                        TIMEOUT_COMMUNICATION, MAX_LENGTH, EQUIPMENT_ID, WINDOWS_COUNT));

        if (connectedPackage == null) {
            makeLogger("CONNECT帧返回为空");
            return (isConnected=false);
        }

        // Success requires a CONNECT reply with its connected bit set.
        isConnected = (connectedPackage!=null) && (connectedPackage.getType()==PackageType.CONNECT)
                && (connectedPackage.getPackageHead().isConnected());
        makeLogger("CONNECT帧发送:"+(isConnected?"成功":"失败"));

        return isConnected;

    }

    @Override
    public void disConnectFrame() {
        // Cleared before sending, so the handler counts as disconnected even if DISCONNECT is not
        // answered.
        isConnected = false;
        if (super.isConnect()) {
            Package disConnectPackage = transceiveControlFrame(Package
                    .getPackage(PackageType.DISCONNECT));
            makeLogger("DISCONNECT帧发送:"+(disConnectPackage!=null?"成功":"失败"));
        }
    }

    @Override
	public boolean isLinkConnect() {
		return super.isConnect();
	}

    /**
     * 链路管理 链接方法，BLE注意基础实现,传送类，仅用于包传递,不管任何业务逻辑
     */
    @Override
    public boolean linkConnect() {
        // Installs this class's callback before connecting so replies reach it; no pause follows a
        // successful connect here.
        if (!super.isConnect()) {
            super.setContext(context);
            super.setRemoteAddress(remoteAddress);
            super.setLogger(logger);
            super.setBluetoothGattCallback(bleGattCallback);

            // 连接BLE设备
            if (!super.connect()) {
                makeLogger("BLE链路服务Connect失败");
                return false;
            }
        } else {
            makeLogger("底层链接已经连接,跳过物理连接");
        }
        // Fetched even when the link was already up.
        writeReadCharacteristic = super.getWriteReadCharacteristic();
        if (writeReadCharacteristic == null) {
            makeLogger("读写特征未找到");
            return false;
        }

        return true;
    }

    /**
     * Stores the first parsed package per write, of any type and whether chained or not; chaining
     * is handled by transceive.
     */
    private BleApduGattCallback bleGattCallback = new BleApduGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                super.onCharacteristicChanged(gatt, characteristic);

                // writeReadCharacteristic must already be set by linkConnect for this comparison.
                if (characteristic.getUuid().equals(writeReadCharacteristic.getUuid())) {
                    // This outer check only avoids parsing once a package is held; the check under
                    // the lock below decides which package is stored.
                    if (!isGetDataResponseCompleted) {
                        byte[] responseBytes = characteristic.getValue().clone();

                        Package pckg = Package.fromData(responseBytes);
                        if (pckg != null) {
                            // responsePackage and the flag are set together under the lock, so a
                            // waiter that sees the flag also sees the package.
                            synchronized (locked) {
                                if (!isGetDataResponseCompleted) {
                                    responsePackage = pckg;
                                    isGetDataResponseCompleted = true;
                                    locked.notify();
                                }
                            }
                        }
                    }
                }
            } catch (FMPackageParseException e) {
                // A parse failure is only printed; the waiter times out and recovery in
                // transceiveDataFrame takes over.
                e.printStackTrace();
            }
        }
    };
}
