/*
 * Sends APDUs to a BLE device through a framed protocol with up to 16 frames in flight, and
 * returns the device's reply. connect must run first: linkConnect opens the base link with this
 * class's GATT callback and finds the read/write characteristic, then connectFrame exchanges a
 * CONNECT frame, and transceive refuses to run until both have succeeded. transceive converts the
 * APDU with ApduBusiness.transfer, writes it as 16-byte data frames without waiting between them,
 * then blocks on the shared lock. The GATT callback stores each reply frame by its sequence byte
 * and wakes the caller once a final frame arrives. The caller then reassembles the frames in
 * sequence order, starting from PackageSequence's current value.
 */
package cn.com.melrevik.ble.communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import cn.com.melrevik.ble.business.ApduBusiness;
import cn.com.melrevik.ble.packet.Package;
import cn.com.melrevik.ble.packet.PackageSequence;
import cn.com.melrevik.ble.packet.PackageType;
import cn.com.melrevik.ble.packet.exception.FMPackageParseException;
import cn.com.melrevik.script.exception.FMScriptHandleException;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.log.FMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleMultipleWindowsApduHandler extends BleApduHandler {

    private static final String TAG = "BleMultipleWindowsApduHandler";

    private Context context;
    private static BleMultipleWindowsApduHandler instance = null;
    /**
     * Monitor that guards the reply buffers and the completion flag; the callback notifies on it
     * while transceive and transceiveControlFrame wait on it.
     */
    private Object locked = new Object();

    private String remoteAddress = null;
    private FMLog logger = null;
    private BluetoothGattCharacteristic writeReadCharacteristic = null;

    // 帧组装
    private boolean isGetDataResponseCompleted = false;
    /**
     * Every accepted reply package in arrival order; its size sets how many sequences are
     * reassembled, and for control frames its first element is the reply.
     */
    private List<Package> responsePackageBuffer = new ArrayList<Package>();
    /**
     * Reply body bytes keyed by sequence byte; a sequence already present is not stored again, so
     * a repeated notification cannot be counted twice.
     */
    private Map<Byte, byte[]> responseResultBuffer = new HashMap<Byte, byte[]>();
    private ByteArrayOutputStream responseResults = new ByteArrayOutputStream();

    private static final byte EQUIPMENT_ID = 0X00;
    /**
     * WINDOWS_COUNT, MAX_LENGTH and TIMEOUT_COMMUNICATION are also sent to the device in the
     * CONNECT frame; MAX_LENGTH is the chunk size for outgoing data frames.
     */
    private static final int WINDOWS_COUNT = 16;
    private static final int BLOCK_MAX_LENGTH = 254;
    private static final int MAX_LENGTH = 16;
    /**
     * Wait limit for CONNECT and DISCONNECT replies (10 s); data replies get TIMEOUT_COMMUNICATION
     * (20 s).
     */
    private static int TIMEOUT_CONTROL_COMMUNICATION = 10 * 1000;
    private static final int TIMEOUT_COMMUNICATION = 20 * 1000;

	/**
	 * Protocol-level state, true only after a CONNECT reply with its connected bit set; the base
	 * link state is tracked separately by the superclass.
	 */
	private boolean isConnected = false;

	private BleMultipleWindowsApduHandler() {

	}

    /**
     * Creates the shared instance on first call; later calls return the same object, so setter
     * calls made through one caller affect all.
     */
    static BleApduHandler getInstance() {
        if (instance == null) {
            instance = new BleMultipleWindowsApduHandler();
        }
        return instance;
    }

    @Override
    public void setLogger(FMLog logger) {
        this.logger = logger;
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
    public boolean connect() {
        // The CONNECT frame is tried only when the link and characteristic are ready; the result
        // combines both levels through isConnect.
        if (linkConnect()) {
            connectFrame();
        }
        return isConnect();
    }

    @Override
    public byte[] transceive(byte[] apdu) throws FMScriptHandleException {
        if (!this.isConnect()) {
            FMScriptHandleException e = new FMScriptHandleException((isLinkConnect() ? "协议层未正常连接" : "底层链接未正常连接"));
            throw e;
        }

        try {
            // 检测是否到最大长度
            if (apdu.length > BLOCK_MAX_LENGTH) {
                // An APDU over 254 bytes is rejected before anything is cleared or sent; this
                // exception is not caught below and reaches the caller.
                throw new FMScriptHandleException("处理APDU长度过长,本窗口数定义:" + WINDOWS_COUNT + ",最长传输" + BLOCK_MAX_LENGTH + "字节");
            }

            makeLogger("发送-APDU:" + FM_Bytes.bytesToHexString(apdu));

            // 打包命令
            synchronized (locked) {
                // Clears all reassembly state before the first frame is written, so frames from an
                // earlier exchange cannot be merged into this reply.
                responsePackageBuffer.clear();
                responseResultBuffer.clear();
                responseResults.reset();
                isGetDataResponseCompleted = false;
            }

            byte[] apduRequestBuffer = ApduBusiness.transfer(apdu);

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

                // 发送每个包
                writeCharacteristic(dataPackage);

                // 更新起始下标
                beginIndex = endIndex;
            }

            // 接受APDU响应包
            synchronized (locked) {
                // The flag is reset before the first frame is written, so a reply that completes
                // during sending is kept and the wait is skipped.
                if (!isGetDataResponseCompleted) {
                    locked.wait(TIMEOUT_COMMUNICATION);
                }
            }

            // Still false here means the wait ran out without a final frame.
            if (isGetDataResponseCompleted) {
                byte currentSeq = PackageSequence.getCurrentSeqence();
                // 保证包接收顺序合理
                byte sep = 0;
                boolean isLostFrame = false;
                boolean isHasChanningEnd = false;
                // For the i-th received package it expects sequence current+i, e.g. three packages
                // with current 5 are read as 5, 6, 7, whatever their arrival order.
                for (int itemIndex = 0; itemIndex < responsePackageBuffer.size(); itemIndex++) {
                    // Any package with the chaining bit cleared shows that the final frame
                    // arrived.
                    if (!responsePackageBuffer.get(itemIndex).getPackageHead().isChanning()) {
                        isHasChanningEnd = true;
                    }

                    sep = PackageSequence.resetFormatSeqence(currentSeq + itemIndex);
                    byte[] getData = responseResultBuffer.get(sep);
                    // A sequence with no stored body stops assembly; sep then holds the missing
                    // sequence for the log.
                    if (getData == null) {
                        isLostFrame = true;
                        break;
                    }
                    responseResults.write(getData);
                }

                // On a gap or a missing final frame only a log is written, the stored sequence is
                // left unchanged, and control falls through to return null.
                if (isLostFrame || !isHasChanningEnd) {
                    makeLogger("发生掉帧,掉帧SEQ:" + sep + ",掉帧处理未实现");
                } else {
                    // 更新SEQ缓存
                    PackageSequence.updateSeqence(sep);

                    // 解析APDU
                    byte[] rsltItems = responseResults.toByteArray();
                    byte[] rslt = ApduBusiness.getResult(rsltItems);

                    // ApduBusiness.getResult returning null is logged with the raw reassembled
                    // bytes, and null is returned.
                    if (rslt == null) {
                        makeLogger("接受-错误码:" + FM_Bytes.bytesToHexString(rsltItems));
                        return rslt;
                    }
                    makeLogger("接受-APDU:" + FM_Bytes.bytesToHexString(rslt));
                    return rslt;

                }
            } else {
                makeLogger("发生TIMEOUT异常,TIMEOUT处理底层链接未实现");
            }
        } catch (InterruptedException e) {
            // Write errors are swallowed. On interruption the interrupt status is kept. The caller
            // gets null.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With no characteristic the frame is only logged and dropped, so the caller waits until its
     * timeout.
     */
    private void writeCharacteristic(Package dataPackage) {
        // 写发送APDU包
        if (writeReadCharacteristic == null) {
            makeLogger("读写特征值未找到");
        } else {
            super.writeCharacteristic(writeReadCharacteristic, dataPackage.toData());
        }
    }

    @Override
    public void close() {
        // When the base link is already down nothing is sent; otherwise DISCONNECT is sent only if
        // the protocol is connected, then the link is closed.
        if (!super.isConnect()) {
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

    @Override
    public boolean connectFrame() {
        if (!super.isConnect()) {
            makeLogger("底层连接未连接");
            return (isConnected=false);
        }

        // CONNECT carries 20000 ms timeout, 16-byte frame length, equipment id 0 and 16 windows.
        Package connectedPackage = transceiveControlFrame(Package.boxConnectPackage(
                TIMEOUT_COMMUNICATION, MAX_LENGTH, EQUIPMENT_ID, WINDOWS_COUNT));
        if (connectedPackage == null) {
            makeLogger("CONNECT帧返回为空");
            return (isConnected = false);
        } else {
            // Success requires the reply to be of type CONNECT with its connected bit set; any
            // other reply leaves the protocol disconnected.
            isConnected = (connectedPackage!=null) && (connectedPackage.getType() == PackageType.CONNECT) && (connectedPackage.getPackageHead().isConnected());
            makeLogger("CONNECT帧发送:"+(isConnected?"成功":"失败"));
        }

        return isConnected;
    }

    @Override
    public void disConnectFrame() {
        // Cleared first, so isConnect reports false even when DISCONNECT gets no reply.
        isConnected = false;
        if (super.isConnect()) {
            Package disconnectPackage = transceiveControlFrame(Package
                    .getPackage(PackageType.DISCONNECT));
            makeLogger("DISCONNECT发送:"+(disconnectPackage!=null?"成功":"失败"));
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
        // The base handler is configured with the stored context, address, logger and this class's
        // callback before connecting, so replies reach the callback below.
        if (!super.isConnect()) {
            super.setContext(context);
            super.setRemoteAddress(remoteAddress);
            super.setLogger(logger);
            super.setBluetoothGattCallback(bleGattCallback);

            // 连接BLE设备
            if (!super.connect()) {
                makeLogger("BLE链路服务Connect失败");
                return false;
            } else {
                // 等待时间
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt during the 100 ms pause is printed and ignored; linkConnect
                    // continues.
                    e.printStackTrace();
                }
            }
        } else {
            makeLogger("底层链接已经连接,跳过物理连接");
        }

        // Fetched even when the link was already up, so a reused link still gets a characteristic.
        writeReadCharacteristic = super.getWriteReadCharacteristic();
        if (writeReadCharacteristic == null) {
            makeLogger("读写特征未找到");
            return false;
        }

        return true;
    }

    /**
     * 此处返回为原始数据包
     */
    private Package transceiveControlFrame(Package controlPackage) {
        // Writing while holding the lock means the callback's synchronized notify cannot run
        // before wait releases the lock, so a fast reply is not missed.
        try {
            synchronized (locked) {
                responsePackageBuffer.clear();
                isGetDataResponseCompleted = false;
                writeCharacteristic(controlPackage);
                locked.wait(TIMEOUT_CONTROL_COMMUNICATION);
            }
            // Returns the first buffered package; the sequence map is not cleared here, only by
            // transceive.
            if (isGetDataResponseCompleted && responsePackageBuffer.size() > 0) {
                return responsePackageBuffer.get(0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void makeLogger(String log) {
        log = "协议层:" + log;
        if (logger != null) {
            logger.debug(TAG, log);
        }
        broadcastUpdate(log);
    }

    private void broadcastUpdate(String extraData) {
        // Needs context set through setContext first, since every log line is broadcast; the
        // intent is limited to the app's own package.
        final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_DEBUG");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", extraData);
        context.sendBroadcast(intent);
    }

    private BleApduGattCallback bleGattCallback = new BleApduGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                super.onCharacteristicChanged(gatt, characteristic);

                // Only notifications on the read/write characteristic count;
                // writeReadCharacteristic must already be set by linkConnect.
                if (characteristic.getUuid().equals(writeReadCharacteristic.getUuid())) {
                    // After completion further notifications are ignored until the next exchange
                    // resets the flag.
                    if (!isGetDataResponseCompleted) {
                        // The value is copied before parsing.
                        byte[] responseBytes = characteristic.getValue().clone();
                        Package pckg = Package.fromData(responseBytes);
                        if (pckg != null) {
                            if (pckg.getType() == PackageType.DATA) {
                                synchronized (locked) {
                                    if (!responseResultBuffer.containsKey(
                                            (byte) (pckg.getPackageHead().getSeqence() & 0xFF))) {
                                        responseResultBuffer.put(
                                                (byte) (pckg.getPackageHead().getSeqence() & 0xFF),
                                                pckg.getPackageBody().getData());
                                        responsePackageBuffer.add(pckg);
                                    }
                                }

                                // A chained DATA frame returns without signalling, so only the
                                // final frame wakes the waiter.
                                if (pckg.getPackageHead().isChanning()) {
                                    return;
                                }
                            } else {
                                // A non-DATA package, such as a CONNECT reply, is buffered and
                                // signals at once.
                                synchronized (locked) {
                                    responsePackageBuffer.add(pckg);
                                }
                            }

                            synchronized (locked) {
                                isGetDataResponseCompleted = true;
                                locked.notify();
                            }
                        }
                    }
                }
            } catch (FMPackageParseException e) {
                // A parse failure is only printed; the waiter runs into its timeout.
                e.printStackTrace();
            }
        }
    };
}
