/*
 * Supervises a set of cbdriver processes and one CICA process, and answers admin requests about
 * them through the message server inherited from MainThread. At construction it clears trace
 * locks, builds one CBInstance per ca4000 component found in the configuration database, starts as
 * many as the physical-memory limit allows, then sets up CICA and logs a profile report for every
 * CA. Each loopStep restarts any instance that is neither running nor marked stopped.
 * handleMessage sends each request to a generate* method that reads or changes the shared
 * cbdrivers map and cicaInstance. close shuts everything down and nulls both fields, after which
 * driver and CICA requests get ACK_BAD.
 */
package jalvetia;

import AdminMessages.AdminMessagesC;

import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.server.MainThread;
import cgn.csta.proto.server.MessageHandler;
import cgn.csta.syslog.Facility;
import cgn.csta.syslog.Severity;
import cgn.csta.syslog.Syslog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Acts both as the server thread and as its own message handler, so the object whose loopStep
 * supervises the processes is also the one that builds every reply.
 */
public class JalveTia
    extends MainThread<AdminMessagesC.AdminMessage> 
    implements MessageHandler<AdminMessagesC.AdminMessage>
{
    /**
     * Relative base for the Logs tree, so every log path depends on the process working directory;
     * some callers append "/Logs", and the resulting ".//Logs" resolves to the same directory.
     */
    public final static String BASE_DIR = "./";
    /**
     * Install root used to locate the offered-mode helper script under bin/.
     */
    public final static String HOMEDIRECTORY = "/opt/siemens/CSTA/";
    /**
     * Next port handed to a new CBInstance or used as the CICA admin port; it starts at 8914, only
     * grows, and a deleted CA never gives its port back.
     */
    private int nextClientPort = 8914;
    private static Logger logger = Logger.getLogger(JalveTia.class);

    /**
     * Driver instances keyed by CA name, filled from the configuration database at startup and by
     * ADD_CA requests; stopCBDrivers sets it to null, and every request handler and loopStep test
     * for that first.
     */
    private HashMap<String, CBInstance> cbdrivers = new HashMap<String, CBInstance>();

    /**
     * The single CICA process; it stays null when no CICA component type exists, and startCica
     * creates it on first use.
     */
    private CICAInstance cicaInstance = null;
    
    /**
     * Lower-cased os.name; a "win" substring selects the Windows branches in runCommand and
     * allowedCbdriverNum.
     */
    private static String os = System.getProperty("os.name").toLowerCase();
    /**
     * Memory threshold in KiB: 1536000 KiB is 1500 MiB; at or above it 16 drivers are allowed,
     * below it 8.
     */
    private static long minimum16CbdriverLimit = 1536000L;
    
    /**
     * Driver limits returned by allowedCbdriverNum; maxCaNumbersLow is also the fallback when the
     * memory query gives no output.
     */
    public static final int maxCaNumbersLow = 8;
    public static final int maxCaNumbersHigh = 16; 
        
    /**
     * Fixed order: the handler is registered first, locks are cleared before any driver starts,
     * drivers take their ports before CICA takes its admin port, and the profile report runs last
     * against the same database.
     */
    public JalveTia()
    {
        super("JalveTia", 8912, AdminMessagesC.AdminMessage.class);
        setMessageHandler(this);
        clearLocks();
        startCBDrivers();
        startCica();
        logApplicationProfiles();
    }
    
    @Override
    protected void loopStep()
    {  
        // After close has nulled the map, the step returns here, so neither the CICA check nor
        // super.loopStep() runs.
        if (cbdrivers == null) 
            return;
       
        for (CBInstance instance : cbdrivers.values())
        {
            // An instance that is not running and not marked stopped is treated as crashed: an
            // error log line, a WARNING syslog entry tagged SnmpTrap, and a restart follow;
            // start() is not checked, so a restart that fails is tried again on the next step.
            if ((!instance.isStopped()) && (!instance.isRunning()) )
            {
                logger.error(instance.getName() + " is not running. Restarted.");
                String message = "cstaCbdriverRestartWarn; cbdriver " + instance.getName() + " is not running. Restarted";
                Syslog.log(Facility.LOCAL0, Severity.WARNING, "SnmpTrap", message);
                instance.start();
            }
        }
        
        // CICA is restarted through startCica, which rereads CA_PORT and AUTOSTART from the
        // configuration database and allocates a new admin port before starting.
        if (( cicaInstance != null ) && ((!cicaInstance.isStopped()) && (!cicaInstance.isRunning())) )
        {
            logger.error(cicaInstance.getName() + " is not running. Restarted.");
            String message = "cstaCICAStoppedWarn; CICA Name: "+ cicaInstance.getName() + " unexpectedly stopped.";
            Syslog.log(Facility.LOCAL0, Severity.WARNING, "SnmpTrap", message);
            // The INFORMATIONAL entry is logged only when startCica returns true, which happens
            // only when an existing instance was started again.
            boolean rv = startCica();
            if(rv){
            	message = "cstaCICAStartedInfo; CICA Name: " + cicaInstance.getName() + " successfully started.";
            	Syslog.log(Facility.LOCAL0, Severity.INFORMATIONAL, "SnmpTrap", message);
            }
            
        }
        
        super.loopStep();
    }
    
    @Override
    protected void close()
    {
        stopCica();        
        stopCBDrivers();
        logger.info("CBStater.run() exit.");
        
        super.close();
    }
    
    @Override
    public AdminMessagesC.AdminMessage handleMessage(AdminMessagesC.AdminMessage req)
    {
        if (req == null)
            return null;
        AdminMessagesC.AdminMessage rv = null;
        
        switch (req.getMessageType())
        {
            case GET_STATUS_REQUEST:
                rv = generateGetStatusResponse(req);
                break;
            case GET_CA_LIST_REQUEST:
                rv = generateGetCaListResponse();
                break;
            case GET_LOG_REQUEST:
                rv = generateGetLogResponse(req);
                break;
            case START_CA_REQUEST:
                rv = generateStartCaResponse(req);
                break;
            case STOP_CA_REQUEST:
                rv = generateStopCaResponse(req);
                break;
            case ADD_CA_REQUEST:
                rv = generateAddCaResponse(req);
                break;
            case DELETE_CA_REQUEST:
                rv = generateDeleteCaResponse(req);
                break;
            case CONNECTION_STATUS_REQUEST:
                rv = generateConnectionStatusResponse();
                break;
            case GET_VERSION_REQUEST:
                rv = generateGetVersionResponse();
                break;
            case START_CICA_REQUEST:
                rv = generateStartCicaResponse(req);
                break;
            case STOP_CICA_REQUEST:
                rv = generateStopCicaResponse(req);
                break;                
            default:
                logger.error("Unknown message received:\n" + req);
                return null;
        }
        
        return rv;
    }
    
    private AdminMessagesC.AdminMessage generateConnectionStatusResponse()
    {
        // Answers ACK_GOOD whatever the driver state, even after close.
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.CONNECTION_STATUS_RESPONSE)
                .setResponseAck(AdminMessagesC.ResponseAck.ACK_GOOD).build();
    }
    
    /**
     * Shared failure reply: only the message type and ACK_BAD are set, with no payload.
     */
    private AdminMessagesC.AdminMessage generateNegativResponse(AdminMessagesC.MessageType mt)
    {
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(mt)
                .setResponseAck(AdminMessagesC.ResponseAck.ACK_BAD).build();
    }
    
    private AdminMessagesC.AdminMessage generateGetVersionResponse()
    {
        // The version comes from Main.VERSION; no driver or CICA state is consulted.
        AdminMessagesC.GetVersionResponse gvr = AdminMessagesC.GetVersionResponse.newBuilder()
                .setVersion(Main.VERSION).build();
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.GET_VERSION_RESPONSE)
                .setResponseAck(AdminMessagesC.ResponseAck.ACK_GOOD).setGetVersionResponse(gvr).build();
    }
    
    /**
     * Reads a window of a CA's logger or trace file. It starts at the requested offset (-1 means
     * the tail) and takes at most maxLength bytes (64 KiB by default). The reply carries the
     * bytes, the offset actually used, and the backup file's modification time in seconds, which a
     * caller can send back as backupModified.
     */
    private AdminMessagesC.AdminMessage generateGetLogResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasGetLogRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        
        // Lookup by CA name; an unknown name gives ACK_BAD before any file is touched.
        CBInstance instance = cbdrivers.get(req.getGetLogRequest().getCaName());
        if (instance == null)
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        
        // An id other than the log or trace ids returns null here; ALL_LOGS_ID yields the
        // directory path, and opening a directory fails with FileNotFoundException below.
        String filename = constructLogFileName(instance.getName(), req.getGetLogRequest().getLogFileIndex());
        if (filename == null)
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        
        RandomAccessFile logFile;
        try
        {
            logFile = new RandomAccessFile(filename, "r");
        } 
        catch (FileNotFoundException e)
        {
            logger.error("logfile " + filename + " not found.", e);
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        }
        
        int startPos = req.getGetLogRequest().getStart();         
        // Default window of 65536 bytes, replaced by maxLength when the request carries it.
        int maxLength = 64 * 1024;
        if (req.getGetLogRequest().hasMaxLength())
            maxLength = req.getGetLogRequest().getMaxLength();
        
        // startPos == -1 -> last maxLength bytes
        if (startPos == -1)
        {
            try
            {
                // Tail example: a file of 100000 bytes with maxLength 65536 gives startPos 34464;
                // a 1000-byte file gives -64536, clamped to 0.
                startPos = (int) logFile.length() - maxLength;
                if (startPos < 0)
                    startPos = 0;
            } catch (Exception e)
            {
                logger.warn("length() failed._", e);
            }
        }
        
        try
        {
            // file smaller than startPos-> read all
            if (logFile.length() < startPos)
                startPos = 0;
        } catch (IOException e)
        {
            logger.error("length() failed.", e);
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        }
        
        // backup
        String bakfilename = constructLogFileName(instance.getName(), req.getGetLogRequest().getLogFileIndex(), true);
        // File.lastModified returns 0 for a missing file, so without a backup the timestamp sent
        // back is 0; dividing by 1000 turns milliseconds into seconds.
        long backupTimestamp = new File(bakfilename).lastModified() / 1000;
        // A nonzero backup time from the caller that differs from the current one means the .1.log
        // was modified since that caller's last read, so reading restarts at offset 0.
        if ((req.getGetLogRequest().hasBackupModified()) && (req.getGetLogRequest().getBackupModified() != 0)
                && (req.getGetLogRequest().getBackupModified() != backupTimestamp))
        {
            startPos = 0;
        }
        
        // read
        String log = "";
        long avail = 0;
        try
        {
            logFile.seek(startPos);
        } catch (IOException e)
        {
            logger.error("seek failed.", e);
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        }
        
        try
        {
            // avail stays 0 if length() fails, which leads to a zero-byte read and an empty log in
            // an ACK_GOOD reply.
            avail = logFile.length() - startPos;
        } catch (IOException e)
        {
            logger.error("Failed to get length.", e);
        }
        
        // bytesToRead is min(maxLength, avail): startPos 34464 on a 100000-byte file gives avail
        // 65536, read in full.
        long bytesToRead = maxLength; 
        if (avail < bytesToRead)
            bytesToRead = avail;
        byte[] logb = new byte[(int) bytesToRead];
        try
        {
            int rb = logFile.read(logb, 0, (int) bytesToRead);
            // read may return fewer bytes than asked, so the loop keeps filling the buffer from
            // offset rb until bytesToRead bytes are in.
            while (rb != bytesToRead)
            {
                int nrb = logFile.read(logb, rb, (int) bytesToRead - rb);
                rb += nrb;
            }
        } catch (Throwable e)
        {
            logger.error("Failed to read.", e);
            return generateNegativResponse(AdminMessagesC.MessageType.GET_LOG_RESPONSE);
        }
        // Bytes are decoded with the platform default charset, so the length set below is a
        // character count, which can differ from the byte count for multi-byte text.
        log = new String(logb);
        
        try
        {
            logFile.close();
        } catch (IOException e)
        {
            logger.error("Error while closing logfile: " + filename, e);
        }
        
        // start reports the offset actually used, which differs from the request after a tail
        // request, a clamp or a backup reset.
        AdminMessagesC.GetLogResponse glr = AdminMessagesC.GetLogResponse.newBuilder().clear().setStart(startPos).setLength(log.length())
                .setLog(log).setBackupModified(backupTimestamp).build();
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.GET_LOG_RESPONSE)
                .setResponseAck(AdminMessagesC.ResponseAck.ACK_GOOD).setGetLogResponse(glr).build();
    }
    
    /**
     * Reports RUNNING or STOPPED from isRunning alone; an unknown name or a missing payload gives
     * ACK_BAD.
     */
    private AdminMessagesC.AdminMessage generateGetStatusResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasGetStatusRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.GET_STATUS_RESPONSE);
        
        CBInstance instance = cbdrivers.get(req.getGetStatusRequest().getName());
        if (instance == null)
            return generateNegativResponse(AdminMessagesC.MessageType.GET_STATUS_RESPONSE);
        
        AdminMessagesC.GetStatusResponse cr = AdminMessagesC.GetStatusResponse.newBuilder()
                .clear()
                .setStatus(instance.isRunning() ? AdminMessagesC.CBDriverStatus.RUNNING : AdminMessagesC.CBDriverStatus.STOPPED)
                .build();
        
        AdminMessagesC.AdminMessage response = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.GET_STATUS_RESPONSE)
                .setResponseAck(AdminMessagesC.ResponseAck.ACK_GOOD)
                .setGetStatusResponse(cr)
                .build();
        
        return response;
    }
    
    /**
     * A known CA is started only while the number of non-stopped instances is below the memory
     * limit, and the reply is ACK_GOOD only when start() itself succeeds.
     */
    private AdminMessagesC.AdminMessage generateStartCaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasStartCaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.START_CA_RESPONSE);
        
        CBInstance instance = cbdrivers.get(req.getStartCaRequest().getName());
        if (instance == null)
            return generateNegativResponse(AdminMessagesC.MessageType.START_CA_RESPONSE);
        
        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_BAD;
           if(isAllowedCbdriverToStart())
           {
               if (instance.start())
                   ack = AdminMessagesC.ResponseAck.ACK_GOOD;
           } else {
                logger.warn("generateStartCaResponse(): cbdriver(" +
                        instance.getName() +
                        ") can't be started. " +
                        "Maximum number of running cbdrivers reached because of available total physical memory."); 
           }
           
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.START_CA_RESPONSE)
                .setResponseAck(ack).build();
    }

    /**
     * Stopping an instance that is not running gets ACK_BAD without stop() being called.
     */
    private AdminMessagesC.AdminMessage generateStopCaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasStopCaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.STOP_CA_RESPONSE);
        
        CBInstance instance = cbdrivers.get(req.getStopCaRequest().getName());
        if (instance == null)
            return generateNegativResponse(AdminMessagesC.MessageType.STOP_CA_RESPONSE);

        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_BAD;
        if ((instance.isRunning()) && (instance.stop()))
            ack = AdminMessagesC.ResponseAck.ACK_GOOD;
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.STOP_CA_RESPONSE)
                .setResponseAck(ack).build();
    }
    
    /**
     * Creates a driver for a new CA name that resolves to a subdirectory of the host log
     * directory, gives it the next port, creates its log directory and starts it if the memory
     * limit allows; only an instance that started is stored in cbdrivers.
     */
    private AdminMessagesC.AdminMessage generateAddCaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasAddCaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
        
        if (cbdrivers == null)
        {
            return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
        }
        
        // An existing name is rejected, so a duplicate never replaces a stored instance.
        CBInstance instance = cbdrivers.get(req.getAddCaRequest().getName());
        if (instance != null)
            return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
        
        // The name becomes a path segment of the log directory, so names such as "../x", "." or ""
        // are refused here, before any directory is created.
        if (!isWithinLogDir(req.getAddCaRequest().getName()))
        {
            logger.error("Invalid CA name received: '" + req.getAddCaRequest().getName() + "'.");
            return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
        }
        
        instance = new CBInstance(req.getAddCaRequest().getName(), nextClientPort);
        // The port is consumed even if the start below is refused or fails, so the next added CA
        // gets a higher port.
        nextClientPort++;
        
        // ALL_LOGS_ID gives the directory path, e.g. ./Logs/Connections/CA1/ for the name CA1.
        String logFileDir = constructLogFileName(instance.getName(), AdminMessagesC.LOG_FILE_ID.ALL_LOGS_ID);
        logger.debug("Trying to create directory for logging: " + logFileDir); 
        // mkdir creates only the last segment and returns false when the host directory is missing
        // or the directory already exists; the fallback creates ./Logs/Connections first and then
        // retries.
        boolean dirCreated = new File(logFileDir).mkdir();
        
        if(!dirCreated)
        {
            logger.error("Creating log dir failed. '" + logFileDir + "'.");  
            String logHost = BASE_DIR + "/Logs" + "/" + getHostname();
            new File(logHost).mkdir();
            new File(logFileDir).mkdir();
        }       
        
         // The new instance is not in the map yet, so the count covers only the non-stopped
         // drivers already stored.
         if(isAllowedCbdriverToStart())
         {
                if (!instance.start())
                    return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
     
                cbdrivers.put(instance.getName(), instance);   
     
                AdminMessagesC.CaEntry caEntry = AdminMessagesC.CaEntry.newBuilder().clear().setIp(CBInstance.getIp())
                        .setName(instance.getName()).setPort(instance.getPort()).build();
     
                AdminMessagesC.AddCaResponse acr = AdminMessagesC.AddCaResponse.newBuilder().clear().setEntry(caEntry)
                        .build();
     
                return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.ADD_CA_RESPONSE)
                                                .setResponseAck(AdminMessagesC.ResponseAck.ACK_GOOD).setAddCaResponse(acr).build();
         } else {
             logger.warn("generateAddCaResponse(): cbdriver(" +
                     instance.getName() +
                     ") can't be started. " +
                     "Maximum number of running cbdrivers reached because of available total physical memory.");
             return generateNegativResponse(AdminMessagesC.MessageType.ADD_CA_RESPONSE);
            
         }    
    }

    /**
     * Stops and removes the CA whatever stop() returns, and answers ACK_GOOD; its log directory
     * stays on disk.
     */
    private AdminMessagesC.AdminMessage generateDeleteCaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cbdrivers == null) || (!req.hasDeleteCaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.DELETE_CA_RESPONSE);
        
        CBInstance instance = cbdrivers.get(req.getDeleteCaRequest().getName());
        if (instance == null)
            return generateNegativResponse(AdminMessagesC.MessageType.DELETE_CA_RESPONSE);

        instance.stop();
        cbdrivers.remove(instance.getName());
        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_GOOD;
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.DELETE_CA_RESPONSE)
                .setResponseAck(ack).build();
    }
    
    /**
     * Lists every stored CA, started or not, each with the shared CBInstance.getIp() address and
     * its own port; after close the list is empty and the ack is ACK_BAD.
     */
    private AdminMessagesC.AdminMessage generateGetCaListResponse()
    {
        LinkedList<AdminMessagesC.CaEntry> list = new LinkedList<>();
        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_GOOD;
        if (cbdrivers != null)
        {            
            for (CBInstance inst : cbdrivers.values())
            {
                AdminMessagesC.CaEntry entry = AdminMessagesC.CaEntry.newBuilder().clear().setName(inst.getName()).setIp(CBInstance.getIp())
                         .setPort(inst.getPort()).build();
                list.add(entry);
            }            
        } else
            ack = AdminMessagesC.ResponseAck.ACK_BAD;
        
        AdminMessagesC.GetCaListResponse cal = AdminMessagesC.GetCaListResponse.newBuilder()
                .clear()
                .addAllCaEntry(list)
                .build();
        
        AdminMessagesC.AdminMessage response = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.GET_CA_LIST_RESPONSE)
                .setResponseAck(ack)
                .setGetCaListResponse(cal)
                .build();
            
        return response;
    }
    
    /**
     * Needs an existing CICA instance, so the request is refused if none was created at startup;
     * otherwise startCica rereads the configuration and starts it.
     */
    private AdminMessagesC.AdminMessage generateStartCicaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cicaInstance == null) || (!req.hasStartCicaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.START_CICA_RESPONSE);
        
        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_BAD;
        if (startCica())
            ack = AdminMessagesC.ResponseAck.ACK_GOOD;
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.START_CICA_RESPONSE)
                .setResponseAck(ack).build();
    }

    /**
     * Like STOP_CA: ACK_GOOD only when CICA was running and stop() succeeded.
     */
    private AdminMessagesC.AdminMessage generateStopCicaResponse(AdminMessagesC.AdminMessage req)
    {
        if ((cicaInstance == null) || (!req.hasStopCicaRequest()))
            return generateNegativResponse(AdminMessagesC.MessageType.STOP_CICA_RESPONSE);
        
        AdminMessagesC.ResponseAck ack = AdminMessagesC.ResponseAck.ACK_BAD;
        if ((cicaInstance.isRunning()) && (cicaInstance.stop()))
            ack = AdminMessagesC.ResponseAck.ACK_GOOD;
        
        return AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.STOP_CICA_RESPONSE)
                .setResponseAck(ack).build();
    }
    
    /**
     * Loads every component of the ca4000 type from the configuration database and gives each a
     * CBInstance with consecutive ports. It starts them up to allowedCbdriverNum and stores all of
     * them, started or not, in cbdrivers.
     */
    private void startCBDrivers()
    {
        // create Logs directory if not exists
        String logBaseDir = BASE_DIR + "/Logs";
        // mkdir creates one level at a time, so Logs is created before its host subdirectory; both
        // calls return false without harm when the directory exists.
        new File(logBaseDir).mkdir();

        String logHost = BASE_DIR + "/Logs" + "/" + getHostname();
        new File(logHost).mkdir();

        boolean isLowMemTrapSent = false;
        // Keeps the memory-limit syslog entry to one per call, however many components are left
        // unstarted.
        boolean isMaxMemReachTrapSent = false;
        
        try
        {
            ConfigDBClient configDBClient = new ConfigDBClient("jalvetia");
            List<ComponentTypeEntry> componentTypeEntrys = configDBClient.getComponentTypes(); 
            // If no ca4000 type is found, -1 is passed to getComponents.
            int componentTypeId = -1;
            for(ComponentTypeEntry componentTypeEntry : componentTypeEntrys)
            {
                if(componentTypeEntry.getName().equals("ca4000"))
                {
                    componentTypeId = componentTypeEntry.getIdComponentType();
                    break;
                }
            }            
            
            List<ComponentEntry> componentEntrys = configDBClient.getComponents(componentTypeId);
            for (ComponentEntry componentEntry : componentEntrys)
            {
                String name = componentEntry.getName();
                logger.info("Found ca4000: " + name);

                
                // Ports follow the database order, starting at 8914, because this runs before
                // startCica takes its admin port.
                CBInstance instance = new CBInstance(name, nextClientPort);
                nextClientPort++;

                 // start only the number of autorized cbdrivers
                if(cbdrivers.size() < allowedCbdriverNum()){
                    instance.start();                    
                } else {
                    logger.warn("startCBDrivers(): cbdriver(" +
                        name +
                        ") can't be started. " +
                        "Maximum number of running cbdrivers reached because of available total physical memory.");
                    if(!isMaxMemReachTrapSent){
                        Syslog.log(Facility.LOCAL0, Severity.INFORMATIONAL, "SnmpTrap", "cstaMoreCbdriversInUseError; Not enough memory.");
                        
                        isMaxMemReachTrapSent = true;
                    }
                }

                // Unstarted instances are stored too, so a START_CA request can start them later.
                cbdrivers.put(name, instance);
            }                 
            
        } catch(ConfigDBException ex){
            // A database error keeps whatever was stored before it, and the constructor goes on
            // with CICA.
            logger.error("", ex);
        } 
    }
    
    /**
     * Sends shutdown to every driver first and only then waits for each one, so the drivers shut
     * down side by side; the map is then nulled, which turns off the loopStep checks and the
     * driver requests.
     */
    private void stopCBDrivers()
    {
        if (cbdrivers != null)
        {
            for (CBInstance instance : cbdrivers.values())
            {
                instance.sendShutdown();
            }
            for (CBInstance instance : cbdrivers.values())
            {
                instance.waitForExit();
            }
        }    
        cbdrivers = null;
    }
    
    /**
     * Finds the CICA component type and its first component, reads CA_PORT and AUTOSTART,
     * allocates and stores a new CICA_ADMIN_PORT, then either creates the instance or updates the
     * existing one's ports and starts it. It returns true only when an existing instance started;
     * creating a new one returns false even if it started. A missing CICA type or a database error
     * also gives false.
     */
    private boolean startCica()
    {
    	boolean ret_val = false;
        try 
        {
            // A new client on each call, so every restart sees the configuration as it is now.
            ConfigDBClient configDBClient = new ConfigDBClient("jalvetia");
            List<ComponentTypeEntry> componentTypeEntrys = configDBClient.getComponentTypes(); 
            int componentTypeId = -1;
           
            for(ComponentTypeEntry componentTypeEntry : componentTypeEntrys)
            {
                if(componentTypeEntry.getName().equals("CICA"))
                {
                    componentTypeId = componentTypeEntry.getIdComponentType();
                    break;
                }
            }     
            
            // Without a CICA type nothing is created, and cicaInstance keeps its value, possibly
            // null.
            if(componentTypeId != -1)
            {
                int componentId = -1;
                String name = "";
                List<ComponentEntry> componentEntrys = configDBClient.getComponents(componentTypeId);
                // Only the first component is used; with none, componentId stays -1 and name stays
                // empty.
                for (ComponentEntry componentEntry : componentEntrys)
                {
                    componentId = componentEntry.getIdComponent();
                    name = componentEntry.getName();
                    logger.info("Found CICA: " + name);
                    break;
                }
                
                
                List<ConfigurationEntry> configurationEntries = configDBClient.getAllConfiguration(componentId, componentTypeId);
                int adminPort = 0;
                int CAPort = 0;
                // The CA address is always the loopback address; only the port comes from
                // configuration, and a CA_PORT value that is not a decimal integer makes parseInt
                // throw NumberFormatException, which the ConfigDBException handler does not catch.
                String CAIP = "127.0.0.1";
                // AUTOSTART defaults to true and becomes false for any value other than "1".
                boolean autostart = true;
                for(ConfigurationEntry configurationEntry : configurationEntries)
                {
                    String configName = configurationEntry.getName();
                    if(configName.equals("CA_PORT"))
                        CAPort = Integer.parseInt(configurationEntry.getValue());
                    
                    if(configName.equals("AUTOSTART"))
                        autostart = configurationEntry.getValue().equals("1");
                }
                // adminPort is not read from the configuration entries, so this branch runs on
                // every call: each start takes a fresh port and writes it as CICA_ADMIN_PORT.
                if(adminPort == 0){
                	adminPort = nextClientPort;
                    nextClientPort++;
                    List<ConfigurationEntry> addAdminConfig = new ArrayList<>();
                    addAdminConfig.add(ConfigurationEntry.newBuilder().setName("CICA_ADMIN_PORT").setValue(Integer.toString(adminPort)).build());
                    configDBClient.setConfiguration(addAdminConfig, SetMode.SET_MODE_KEEP, componentId);
                }
                
                // First call: the instance is built from the values just read and started only
                // when AUTOSTART allows.
                if (cicaInstance == null){
                	cicaInstance = new CICAInstance(name, CAIP, CAPort, adminPort); 
                	if(autostart)
                		cicaInstance.start();
                	return ret_val;
                }
                
                // On later calls the existing instance is kept, and only changed ports are updated
                // before start().
                if(cicaInstance.getCAPort() != CAPort)
                    cicaInstance.setCAPort(CAPort);
                
                if(cicaInstance.getAdminPort() != adminPort)
                	cicaInstance.setAdminPort(adminPort);
                

                ret_val = cicaInstance.start();
            }            
        } 
        catch(ConfigDBException ex)
        {
            logger.error("CICA start error: ",ex);

        }
        
        return ret_val;
    }
    
    /**
     * Calls sendShutdown and then waitForExit before nulling the field, after which loopStep no
     * longer restarts CICA and CICA requests are refused.
     */
    private void stopCica()
    {
        if (cicaInstance != null)
        {
            cicaInstance.sendShutdown();
            cicaInstance.waitForExit();
        }
        
        cicaInstance = null;
    }
        
    /**
     * Fixed name of the per-host directory under Logs, used by every log path in this class.
     */
    public static String getHostname()
    {
        return "Connections";
    }
    
    /**
     * Variant for the current log file, ending in .0.log.
     */
    public static String constructLogFileName(String name, AdminMessagesC.LOG_FILE_ID logID)
    {
        return constructLogFileName(name, logID, false);
    }
    
    /**
     * Resolves name under ./Logs/Connections as absolute, normalized paths and accepts it only if
     * it lands strictly inside: "CA1" or "a/b" pass, while "../x" leaves the base and "." equals
     * it, so both fail; a name the platform cannot parse as a path gives false.
     */
    private static boolean isWithinLogDir(String name)
    {
        try
        {
            Path baseLogDir = Paths.get(BASE_DIR + "Logs", getHostname()).toAbsolutePath().normalize();
            Path caLogDir = baseLogDir.resolve(name).normalize();
            return !caLogDir.equals(baseLogDir) && caLogDir.startsWith(baseLogDir);
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }
    
    /**
     * Builds base/Logs/Connections/name/logname plus extension: for CA1, LOG_LOG_ID gives
     * ./Logs/Connections/CA1/logger.0.log, TRACE_LOG_ID with backup gives trace.1.log, and
     * ALL_LOGS_ID gives the directory ./Logs/Connections/CA1/ with no extension; an unknown id
     * logs an error and returns null.
     */
    public static String constructLogFileName(String name, AdminMessagesC.LOG_FILE_ID logID, boolean backup)
    {
        String baseLogDir = BASE_DIR + "Logs" + "/" + getHostname();
        String logname = null;
        
        switch (logID)
        {
            case LOG_LOG_ID:
                logname = "logger";
                break;
            case TRACE_LOG_ID:
                logname = "trace";
                break;
            case ALL_LOGS_ID:
                logname = "";
                break;
            default:
                logger.error("Unknown log id received: " + logID.toString());
                return null;
        }
        
        String extension = ".0.log";
        if (backup)
            extension = ".1.log";
        if (logID == AdminMessagesC.LOG_FILE_ID.ALL_LOGS_ID)
            extension = "";
        
        return baseLogDir + "/" + name + "/" + logname + extension;
    }

    // can only read in strings!   
    protected static String readConfig(String param)
    {
        // Scans config/jalvetia.cfg, relative to the working directory, skipping lines that start
        // with #. It returns the value of the first line beginning with param: "port = 1 2" gives
        // "12" after the split on "=" and the removal of all spaces. It returns null if no line
        // matches, and an empty string if the file is missing or cannot be read.
        String filename = "config/jalvetia.cfg";
        FileInputStream fstream;
        String paramValue = null;
        try
        {
            fstream = new FileInputStream(filename);
            
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String actLine = "";
            while ((actLine = br.readLine()) != null)
            {
                if (!actLine.startsWith("#"))
                {
                    // Prefix match: param "port" also matches "portMax=5", and for "a=b=c" only
                    // "b" is kept.
                    if (actLine.startsWith(param))
                    {
                        // split
                        String[] array = actLine.split("=");

                        paramValue = array[1];

                        // delete spaces.
                        paramValue = paramValue.replaceAll(" ", "");

                        break;
                    }
                }
            }
            if (in != null)
            {
                in.close();
            }
            
        }catch (FileNotFoundException e){
            logger.fatal("Config file not found.");
            return "";
        }
        catch (IOException e)
        {
            logger.fatal("IOException: " + e.getMessage());
            return "";
        }

        logger.info(param + " = " + paramValue);

        return paramValue;
    }    
    
    // run one command. separated by command if executed on linux.
    private static String runCommand(String[] command)
    {
        // Runs command and returns its standard output lines joined without separators. On Windows
        // only command[0] is run, as one string that Runtime.exec splits on whitespace; elsewhere
        // the array is passed as is, so the shell gets the whole pipeline as one -c argument. It
        // returns an empty string on IOException.
        String str = "";
        String proc = "";
        Process p;
        try
        {
            if (os.indexOf("win") >= 0)
                p = Runtime.getRuntime().exec(command[0]);
            else
                p = Runtime.getRuntime().exec(command);

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));


            while ((proc = input.readLine()) != null)
                str += proc;

            input.close();
            return str;
        } catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }
    
    /*
     * return max number of authorized cbdriver to create.
     * windows reports the memory in bytes, linux in KiB.
     */
    public static int allowedCbdriverNum()
    {        
        // Queries total physical memory: wmic prints e.g. TotalPhysicalMemory=8589934592 in bytes,
        // the text after "=" is parsed and divided by 1024 to 8388608 KiB, while MemTotal from
        // /proc/meminfo is already in KiB; 8388608 is above 1536000, so 16 is returned, whereas
        // 1000000 KiB would give 8.
        String str = "";
        long memSize;
        //check os
        boolean isWin = false;
        String[] command;
        if (os.indexOf("win") >= 0){
            command = new String[1];
            command[0] = "wmic ComputerSystem get TotalPhysicalMemory /Value";
            isWin = true;
        }
        else
        {
            command = new String[3];
            command[0] = "/bin/sh";
            command[1] = "-c";
            command[2] = "grep MemTotal /proc/meminfo | awk '{print $2}'";
        }
           
        // get the memory info.
        str = runCommand(command);
        // Empty output, including the empty string runCommand returns on IOException, falls back
        // to the lower limit of 8.
        if(str == "") return maxCaNumbersLow;
        if(str.contains("="))
            str = str.substring(str.indexOf("=") + 1);
        memSize = Long.parseLong(str, 10); // 10 = decimal
        // if win convert bytes to KiB.
        if(isWin)   memSize /= 1024;
        
        // decide about nr. od autorized cdriver instances.
        if(memSize < minimum16CbdriverLimit){
            return maxCaNumbersLow;
        } else {
            return maxCaNumbersHigh;
        }
    }
    
    /*
     * based on the number of not stoped instances of cbdrivers,
     * it return TRUE if it is allowed to start 1 more cbdriver instance,
     * FALSE otherwise. 
     */
    public boolean isAllowedCbdriverToStart()
    {
        // Counts instances not marked stopped, including crashed ones that loopStep would restart,
        // and compares them with the current memory limit: with 16 allowed and 16 counted, no
        // further driver may start; the memory query runs on every call.
        int num = 0;
        for (CBInstance instance : cbdrivers.values()){
            if(!instance.isStopped()) num++;
        }    
        if(num >= allowedCbdriverNum()){
            return false;
        }
        return true;
    }
    
   
    // clear all trace and log file locks
    private void clearLocks()
    {        
        
        // Runs the lock script through sudo with the arguments clear all; the exit status is only
        // logged, so a failure does not stop startup.
        String command = "sudo /opt/siemens/CSTA/bin/trace_lock.sh clear all";        
        int exitStatus = runOneLineCommand(command);  
        
        logger.debug("clearLocks():\t [1] Executing: " + command);
        logger.debug("clearLocks():\t [1] Exit status: " + exitStatus);
    }
    
    /**
     * Runtime.exec splits the string on whitespace, so no argument can contain a space. Standard
     * output is read to its end before waitFor and then thrown away. The exit status is returned,
     * or -1 when the process cannot start or the wait is interrupted.
     */
    private static int runOneLineCommand(String command)
    {
        String str = "";
        String proc = "";
        Process p;
        int exitStatus = -1;
        try
        {
            p = Runtime.getRuntime().exec(command);

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((proc = input.readLine()) != null) {
                str += proc;
            }
            input.close();
            
            try
            {
                p.waitFor();
                exitStatus = p.exitValue();
            } catch (InterruptedException ie)
            {
                logger.error("runOneLineCommand(): Execution of command: " 
                        + command 
                        + " was interrupted by another thread. See ",
                        ie);
            }
            
        } catch (IOException e)
        {
            logger.error("runOneLineCommand(): Exception occurred while executing command: "
                    + command
                    + " : ",
                    e);
        }
       
        return exitStatus;
    }
    /**
     * Logs, for each ca4000 component, its gateway link and sub-application ids, its profile name
     * and its offered-mode state from the helper script. When PROFILE_CHANGED is "1", it also logs
     * how the configuration differs from the ca4000_temp component whose PROFILE_NAME matches. A
     * database error ends the report with an error line between the start and end markers.
     */
    public static void logApplicationProfiles()
    {
        logger.info("-----APPLICATION PROFILES CHECK----START--");

        try
        {
            ConfigDBClient configDBClient = new ConfigDBClient("jalvetia");
            List<ComponentTypeEntry> componentTypeEntrys = configDBClient.getComponentTypes(); 
            /***********************get componenttypes***************/
            int componentTypeId = -1;
            int componentTypeId_temp = -1;
            int dbfound = 0;
            // Stops scanning once both type names have been seen; a missing type leaves its id at
            // -1.
            for(ComponentTypeEntry componentTypeEntry : componentTypeEntrys)
            {
                if(componentTypeEntry.getName().equals("ca4000"))
                {
                    componentTypeId = componentTypeEntry.getIdComponentType();
                    dbfound += 1;
                }
                if(componentTypeEntry.getName().equals("ca4000_temp"))
                {
                    componentTypeId_temp = componentTypeEntry.getIdComponentType();
                    dbfound += 1;
                }
                if(dbfound == 2)
                {
                    break;
                }
            }            
            /*********get default profiles configuration***********************************/
            ConfigDBClient configDBClient_profile = new ConfigDBClient("jalvetia");
            // Template profiles keyed by their own PROFILE_NAME value, not by component name; if
            // two templates share a PROFILE_NAME, the last one read is kept.
            Map<String,Map<String,String>> profileMap = new HashMap();
            List<ComponentEntry> componentEntrys_temp = configDBClient.getComponents(componentTypeId_temp);
            for (ComponentEntry componentEntry : componentEntrys_temp )
            {
                String profile_name = componentEntry.getName();
                Map<String,String> profileConfig = new HashMap();
                // Configuration is fetched here by component name and type name, through the
                // second client.
                List<ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(profile_name,"ca4000_temp");
                for(ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries)
                {
                    profileConfig.put(currentConfigurationEntry.getName(),currentConfigurationEntry.getValue());
                }
                profileMap.put(profileConfig.get("PROFILE_NAME"),profileConfig);                
            }
            /*************check and compare profiles*************************/
            List<ComponentEntry> componentEntrys = configDBClient.getComponents(componentTypeId);
            for (ComponentEntry componentEntry : componentEntrys)
            {
                String name = componentEntry.getName();
                Map<String,String> currentConfig = new HashMap();
                List<ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(name,"ca4000");
                for(ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries)
                {
                    currentConfig.put(currentConfigurationEntry.getName(),currentConfigurationEntry.getValue());
                }  
                // A missing GW id is null and reaches the script as the text "null".
                String link = currentConfig.get("GW_LINK_ID");
                String subApp = currentConfig.get("GW_SUBAPPL_ID");
                
                String offeredModeNeededStatus = "";
                // The script runs only when OFFERED_MODE_NEEDED is "1" or "0"; any other value
                // leaves the offered-mode part of the report empty.
                if("1".equals(currentConfig.get("OFFERED_MODE_NEEDED")))
                {
                    offeredModeNeededStatus += "\n Offered mode required : YES";
                    offeredModeNeededStatus += "\n Offered mode status : " + runGetOfferedModeScript(link, subApp);
                }
                else if("0".equals(currentConfig.get("OFFERED_MODE_NEEDED")))
                {
                    offeredModeNeededStatus += "\n Offered mode required : NO";
                    offeredModeNeededStatus += "\n Offered mode status : " + runGetOfferedModeScript(link, subApp);
                }
                
                if("1".equals(currentConfig.get("PROFILE_CHANGED")))//check current saved profiles
                {
                    // A CA whose profile has no template is compared with an empty map, so nothing
                    // counts as deleted or modified, and every parameter outside the exception
                    // prefixes counts as added.
                    Map<String,String> defaultConfig = profileMap.getOrDefault(currentConfig.get("PROFILE_NAME"), new HashMap());
                    String deleted = "";
                    String modified = "";
                    String extra = "";
                    for(String defaultParam : defaultConfig.keySet())
                    {
                        // Deleted means a template key missing from the CA; modified means a key
                        // present in both with different values, not counting ACL_SERVER_IP_ADDR,
                        // PROFILE_CHANGED, GW_* and the log and trace size keys.
                        if(currentConfig.get(defaultParam)==null)
                        {
                            deleted += defaultParam + ", ";
                            continue;
                        }
                        if (!defaultParam.equals("ACL_SERVER_IP_ADDR") && !defaultParam.equals("PROFILE_CHANGED") && !defaultParam.startsWith("GW_") && !defaultParam.equals("MAX_LOG_SIZE") 
                                && !defaultParam.equals("MAX_TRACE_SIZE") && !defaultConfig.get(defaultParam).equals(currentConfig.get(defaultParam)))
                        {
                            modified += defaultParam + ", ";
                        }
                    }
                    // Prefixes of parameters a CA may hold without its template; a current key
                    // starting with any of them is never reported as added.
                    String[] exceptions = { "MAX_LOG_SIZE", "APP_NAME_", "GLOBAL_TRIGGER_", "PRIV_DATA_VERSION_", "REVERSE_FILTER_", "TCP_PORT_", "TCP_PORT_TYPE_","USE_EXTERNAL_DNIS_","TCP_ALLOWED_IP_" };
                    for(String currentParam : currentConfig.keySet())
                    {
                        boolean isException = false;
                        for(String exc : exceptions)
                        {
                            if(currentParam.startsWith(exc))
                            {
                                isException = true;
                            }
                        }
                        if(!isException && defaultConfig.get(currentParam) == null)
                        {                        
                            extra += currentParam + ", ";
                        }
                    }
                    String status = "";
                    // Each list ends with ", " after its last name, so two characters are cut
                    // before printing: "A, B, " becomes "A, B".
                    if(!deleted.isEmpty())
                    {
                        status += "\n Deleted : " + deleted.substring(0, deleted.length()-2);
                    }
                    if(!modified.isEmpty())
                    {
                        status += "\n Modified : " + modified.substring(0, modified.length()-2);
                    }
                    if(!extra.isEmpty())
                    {
                        status += "\n Added : " + extra.substring(0,extra.length()-2);
                    }
                    
                    // Changed profiles are logged at WARN and unchanged ones at INFO;
                    // name.substring(7) prints the CA name without its first seven characters.
                    logger.warn("===> Analyzing CA " + name + "\n"
                    + "Connectivity Adapter("+ link+ "/"+ subApp+ "): " + name.substring(7)+ "\n"
                    +"Profile in use: "+ currentConfig.get("PROFILE_NAME")+"\n"
                    +"Profile changed: Yes "+status+ offeredModeNeededStatus);
                }
                else
                {
                    logger.info("===> Analyzing CA " + name + "\n"
                    + "Connectivity Adapter("+ link+ "/"+ subApp+ "): " + name.substring(7)+ "\n"
                    +"Profile in use: "+ currentConfig.get("PROFILE_NAME")+"\n"
                    + "Profile changed: No"+ offeredModeNeededStatus);
                }
            }
        }            
        catch(ConfigDBException ex)
        {
            logger.error("Can't connect to configDB to retrieve configuation.");
        }
        
        logger.info("-----APPLICATION PROFILES CHECK----END--");
    }
    
    
    /**
     * Runs bin/offered_mode_config.sh through sudo with link, subApp and GET, collects its output
     * and waits for the exit code, which it turns into report text. Code 0 returns the trimmed
     * output; 5, 6, 1 to 4, and 200 or more map to fixed messages. Any other code, including -1
     * after an exception, gives "Failed, result: " with that code.
     */
    private static String runGetOfferedModeScript(String link, String subApp)
    {
        String path = HOMEDIRECTORY  + "bin/offered_mode_config.sh";
        File file = new File(path);
        List<String> command = new ArrayList<>();
        command.add("sudo");
        command.add(file.toString());
        command.add(link+ "");        //link
        command.add(subApp + "");      //subApp
        command.add("GET");          //command send
        
        ProcessBuilder pb = new ProcessBuilder(command);
        // With stderr merged into stdout there is one stream to drain, so the script cannot block
        // on a full error pipe while this loop reads.
        pb.redirectErrorStream(true);
        int scriptRc = -1;
        String result = "";
        try
        {
            Process shell = pb.start();
                      
            InputStream inputStream = shell.getInputStream();
            byte[] b = new byte[1024];
            
                       
            // The loop ends when read returns -1 at end of stream; each chunk is decoded on its
            // own with the default charset and logged before being appended.
            for (int c = inputStream.read(b) ; c > 0; c = inputStream.read(b))
            {                
                logger.info("loop");
                String line = new String(b, 0, c);
                logger.info("line: " + line);
                result += line;
            }  
            result = result.trim();
            scriptRc = shell.waitFor();
            
            
        } catch (Exception ex)
        {
            logger.error("", ex);
        }
        
        
        if(scriptRc == 0)
        {  
            return result;
        }
        else if (scriptRc == 5)
        {
            logger.info("Notification: this ACL link pair may hasn't been configured.");
            return "Unsuccessful: this link pair hasn't been configured.";
        }
        else if (scriptRc == 6)
        {
            logger.info("Notification: you wanted to set the original value.");
            return "Unsuccessful: you wanted to set the original value.";
        }
        else if (scriptRc <= 4 && scriptRc >= 1)
        {
            logger.info("Error: cannot access to the file system, exit code: " + scriptRc + "<br/>"+ 
                "Please provide the current CSTA VM image and the logs for the development for further investigation." );
            return "Cannot access to the file system";
        }
        else if(scriptRc >= 200)
        {
            logger.info("Warning: assistant is not available, exit code: " + scriptRc);
            return "Assistant is not available";
        }
        else
        {
            return "Failed, result: " + scriptRc;
        }     
        
    }
}
