/*
 * Sets up a Bluetooth serial (btspp) link between two game instances, then trades game state over
 * it on a low-priority worker thread that the constructor starts. In server mode, run opens a
 * discoverable notifier under serviceUuid and blocks in acceptAndOpen. In client mode,
 * discoverDevices runs a device inquiry and then one service search per found device; each time it
 * waits on lock until a completion callback sets searchDone, while servicesDiscovered keeps the
 * connection URL of a matching record. After connecting, run calls the listener's writeState then
 * readState about every 20 ms until close sets stopRequested or an exchange throws. Progress and
 * failures reach the listener as numeric status keys.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink implements Runnable, DiscoveryListener
{
    /**
     * Monitor shared by the worker and the discovery callbacks: the callbacks set searchDone and
     * notify under it, and discoverDevices waits on it.
     */
    private Object lock = null;
    /**
     * The server's URL and the client's service search both use this UUID, so both sides must keep
     * it identical; the false argument makes it a 128-bit UUID.
     */
    private UUID serviceUuid = new UUID("32253635BF2E4FE0898AF505D430A394",false);
    private StreamConnection connection = null;
    private LocalDevice localDevice = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private StreamConnectionNotifier notifier = null;
    private boolean serverMode = false;
    private boolean serviceFound = false;
    private boolean started = false;
    /**
     * In server mode this is the local notifier URL; in client mode it is the URL taken from a
     * received service record. It stays null when no record arrived, and run then reports status
     * 112 and ends.
     */
    private String url = null;
    private DiscoveryAgent discoveryAgent = null;
    private Thread worker = null;
    /**
     * Set around each write/read pair in run so that an exchange is not started again while one is
     * in progress.
     */
    private boolean busy = false;
    private int serviceCount = 0;
    /**
     * Remote devices collected by deviceDiscovered during the inquiry; each one gets a service
     * search afterwards.
     */
    private Vector devices = new Vector();
    /**
     * Transaction of the running service search, or -1 when none runs, so close only cancels a
     * search that exists.
     */
    private int searchTransactionId = -1;
    /**
     * Volatile because close sets it from another thread while the worker's loop reads it.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean finished = false;
    /**
     * Cleared by the waiter after each wait, so the next wait blocks until the next completion
     * callback.
     */
    private boolean searchDone = false;
    private RaceScreen2 listener = null;

    /**
     * Starts the worker at once, so the listener must already accept status and state calls when
     * this constructor runs.
     */
    public BluetoothLink(RaceScreen2 listener, boolean serverMode) {
        this.listener = listener;
        this.serverMode = serverMode;
        this.lock = new Object();
        this.worker = new Thread(this);
        this.worker.setPriority(Thread.MIN_PRIORITY);
        this.worker.start();
    }

    /**
     * Runs on the worker and blocks it through the whole client-side search. A
     * BluetoothStateException from getting the local device or starting the inquiry reports status
     * 115 and skips the service searches.
     */
    private void discoverDevices() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
            // startInquiry returns at once; found devices arrive through deviceDiscovered and the
            // end of the inquiry through inquiryCompleted.
            this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            this.listener.setStatusKey(110);
            try {
                synchronized (this.lock) {
                    // The search may have completed before this wait, so its flag is checked first.
                    while (!this.searchDone) {
                        this.lock.wait();
                    }
                    this.searchDone = false;
                }
            }
            catch (InterruptedException ex) {}

            try {
                // Searches run one at a time, each waiting for its serviceSearchCompleted; later
                // devices are still searched after a match, and a later match overwrites url.
                for (int i = 0; i < this.devices.size(); ++i) {
                    // A null attribute set asks only for the default attributes; the transaction
                    // id is kept so close can cancel it.
                    this.searchTransactionId = this.discoveryAgent.searchServices(null, new UUID[] { this.serviceUuid }, (RemoteDevice)this.devices.elementAt(i), this);
                    try {
                        synchronized (this.lock) {
                            while (!this.searchDone) {
                                this.lock.wait();
                            }
                            this.searchDone = false;
                        }
                    }
                    catch (InterruptedException e) {
                        // An interrupted wait prints the trace and moves on to the next device
                        // without waiting for this search to end.
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                // Any exception from starting a search abandons the remaining devices.
                this.listener.setStatusKey(115);
            }
            // Reset so close no longer tries to cancel a search that has ended.
            this.searchTransactionId = -1;
        }
        catch (BluetoothStateException e) {
            this.listener.setStatusKey(115);
        }
    }

    /**
     * Signals whatever discType is, so the waiting worker is released whether the inquiry
     * completed, was cancelled or failed.
     */
    @Override
    public final void inquiryCompleted(final int discType) {
        synchronized (this.lock) {
            this.searchDone = true;
            this.lock.notify();
        }
    }

    /**
     * Ignores respCode, so a failed or empty search releases the waiter just as a successful one
     * does.
     */
    @Override
    public final void serviceSearchCompleted(final int transId, final int respCode) {
        synchronized (this.lock) {
            this.searchDone = true;
            this.lock.notify();
        }
    }

    /**
     * Takes the first record in the batch whose default connection URL contains "kox", turns it
     * into a URL through buildUrl and reports status 111; any records after it in the batch are
     * not examined.
     */
    public final void servicesDiscovered(final int transId, final ServiceRecord[] records) {
        if (records != null && records.length > 0) {
            for (int i = 0; i < records.length; ++i) {
                if ((this.url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)).indexOf("kox") >= 0) {
                    this.url = buildUrl(records[i], ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    this.listener.setStatusKey(111);
                    ++this.serviceCount;
                    this.serviceFound = true;
                    return;
                }
            }
        }
    }

    private static String buildUrl(final ServiceRecord serviceRecord, final int requiredSecurity, final boolean mustBeMaster) {
        if (serviceRecord == null) {
            // A null record is rejected here, before the fallback in the catch could call a method
            // on it.
            throw new IllegalArgumentException("Record might not be Null.");
        }
        try {
            final DataElement attributeValue = serviceRecord.getAttributeValue(4);
            final long channel;
            if ((channel = findChannel(attributeValue)) <= 0L) {
                throw new NullPointerException();
            }
            final StringBuffer sb = new StringBuffer(69);
            sb.append("btspp");
            sb.append("://");
            sb.append(serviceRecord.getHostDevice().getBluetoothAddress());
            sb.append(":");
            sb.append(channel);
            sb.append(";authenticate=");
            sb.append(false);
            sb.append(";encrypt=");
            sb.append(false);
            sb.append(";master=");
            sb.append(false);
            return sb.toString();
        }
        catch (Exception ex) {
            return serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    // Walks the protocol descriptor list looking for the RFCOMM channel number.
    private static long findChannel(final DataElement dataElement) {
        // Searches depth-first through nested sequences and alternatives: a channel found in a
        // nested element returns at once, otherwise the scan continues at this level.
        long channel = 0L;
        final Enumeration enumeration = (Enumeration)dataElement.getValue();
        while (true == enumeration.hasMoreElements()) {
            final DataElement element = (DataElement)enumeration.nextElement();
            if (DataElement.DATSEQ == element.getDataType() || DataElement.DATALT == element.getDataType()) {
                channel = findChannel(element);
            }
            if (0L < channel) {
                return channel;
            }
            if (DataElement.UUID == element.getDataType() && element.getValue().equals(new UUID(3L))) {
                // The element right after the RFCOMM UUID holds the channel number.
                final DataElement channelElement = (DataElement)enumeration.nextElement();
                // Types other than U_INT_8, U_INT_16 and INT_16 are read with getLong; those three
                // hold byte arrays, and the first byte of the array is taken.
                if (DataElement.U_INT_8 != channelElement.getDataType() && DataElement.U_INT_16 != channelElement.getDataType() && DataElement.INT_16 != channelElement.getDataType()) {
                    return channelElement.getLong();
                }
                return ((byte[])channelElement.getValue())[0];
            }
        }
        // 0 means no channel was found, which buildUrl treats as a failure.
        return channel;
    }

    @Override
    public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        // Vector.contains compares with equals, so a device reported twice is kept once.
        if (!this.devices.contains(remoteDevice)) {
            this.devices.addElement(remoteDevice);
        }
    }

    public final void run() {
        // Setup runs only on the first call; started is set even when setup failed, so any later
        // call goes straight to the exchange loop.
        if (!this.started) {
            if (this.serverMode) {
                // The service is named kox, the same string that servicesDiscovered searches for
                // in a record's URL.
                this.url = new StringBuffer().append("btspp://localhost:").append(this.serviceUuid).append(";name=kox;authenticate=false;authorize=false;encrypt=false").toString();
                try {
                    this.localDevice = LocalDevice.getLocalDevice();
                    // Made discoverable to general inquiries so that a client's GIAC inquiry can
                    // find this device.
                    this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    // If any step here fails, notifier stays null, acceptAndOpen below throws, and
                    // the catch leaves the streams null.
                    this.notifier = (StreamConnectionNotifier)Connector.open(this.url);
                }
                catch (BluetoothStateException e) {
                    this.listener.setStatusKey(115);
                }
                catch (IOException e) {
                    this.listener.setStatusKey(115);
                }
                catch (Exception e) {
                    this.listener.setStatusKey(115);
                }
            }
            else {
                this.discoverDevices();
            }
            this.started = true;
            try {
                if (this.serverMode) {
                    this.listener.setStatusKey(109);
                    // Blocks until a client connects; both sides open the output stream before the
                    // input stream.
                    this.connection = this.notifier.acceptAndOpen();
                    this.listener.setStatusKey(116);
                    this.outputStream = this.connection.openOutputStream();
                    this.inputStream = this.connection.openInputStream();
                }
                else {
                    // No service record arrived during discovery, so there is nothing to connect
                    // to.
                    if (this.url == null) {
                        this.listener.setStatusKey(112);
                        return;
                    }
                    this.connection = (StreamConnection)Connector.open(this.url);
                    this.outputStream = this.connection.openOutputStream();
                    this.inputStream = this.connection.openInputStream();
                    this.listener.setStatusKey(117);
                }
            }
            catch (IOException e) {}
            catch (Exception e) {}
        }
        // Cleared again here so that a run following a close still enters the loop.
        this.stopRequested = false;
        this.finished = false;
        while (!this.stopRequested) {
            try {
                // Only the constructor's worker thread exchanges state, and each round writes
                // before it reads.
                if (Thread.currentThread() == this.worker && !this.busy) {
                    this.busy = true;
                    this.listener.writeState(this.outputStream);
                    this.listener.readState(this.inputStream);
                    this.busy = false;
                    // Pauses 20 ms after each exchange, which caps the link at about 50 rounds a
                    // second.
                    Thread.sleep(20L);
                }
            }
            catch (Exception e) {
                // A failed write or read ends the round through showRoundEnd and leaves finished
                // false.
                this.listener.showRoundEnd();
                return;
            }
        }
        // Reached only after close has set stopRequested.
        this.finished = true;
    }

    /**
     * Cancels any pending discovery, closes the streams and the connection, then tells the
     * worker's loop to stop; stopRequested is set even when closing threw.
     */
    public final void close() {
        try {
            if (this.serverMode) {
                if (this.notifier != null) {
                    this.notifier.close();
                }
            }
            else if (this.discoveryAgent != null) {
                // Cancelling the inquiry makes JSR-82 report inquiryCompleted, which releases a
                // worker waiting in discoverDevices.
                this.discoveryAgent.cancelInquiry(this);
                if (this.searchTransactionId >= 0) {
                    this.discoveryAgent.cancelServiceSearch(this.searchTransactionId);
                }
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            // A connection ends only once it and its streams are all closed.
            if (this.connection != null) {
                this.connection.close();
            }
            // Only the stream fields are cleared; connection and notifier keep their closed
            // objects.
            this.inputStream = null;
            this.outputStream = null;
        }
        catch (IOException ex) {}
        catch (Exception e) {}
        this.stopRequested = true;
        if (!GameState.hasPurchased) {
            System.gc();
        }
    }
}
