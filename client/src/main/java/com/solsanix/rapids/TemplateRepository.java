/*
 * Maps a named job template on disk to the paths, job properties, elements, data sets and result
 * sets the client works with, and checks that the template is well formed. Static paths come from
 * the templateDir and settingsDir system properties, read once when the class loads. Each instance
 * roots its paths at one template directory and reads job settings through a PropertyFile on that
 * template's job.properties. Property getters turn read failures into TemplateFormatException, and
 * command-line style values are split into arguments by parseLine. Validation walks the common and
 * per-data-set elements and checks that parameter lines and task input files agree in count, while
 * client element methods are static and work under one shared client_elements directory.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TemplateRepository {        

    /**
     * File.separator joins every path built here, so paths follow the host platform's separator.
     */
    static private final String FS = File.separator;
    /**
     * Read once in static initialisation; changing the settingsDir property afterwards does not
     * move these paths.
     */
    static private final String SETTINGS_DIR = System.getProperty("settingsDir", ".");
    /**
     * Root for templates and client elements alike; it falls back to the working directory when
     * templateDir is unset.
     */
    static private final String TEMPLATE_DIR = System.getProperty("templateDir", ".");
        
    /**
     * Path handed to every ExcludeFilter built in this class, which decides which directory
     * entries the listings here skip.
     */
    static private final String EXCLUDE_FILE = SETTINGS_DIR+FS+".rapids.exclude";
        
    /**
     * Static and shared by all instances: client elements sit under the template root, not under
     * any one template.
     */
    static private String clientElementsDir =  TEMPLATE_DIR+FS+"client_elements";
    /**
     * Bundles made by generateClientElementBundle are written here, and getClientElementBundlePath
     * looks them up here.
     */
    static private String clientElementBundlesDir = clientElementsDir+FS+"bundles"; 

    ////////////////////////////////////////////////////////////////    
        
    private String templateDir, 
        commonJobElementsDir, 
        dataSetDir;                        
    /**
     * Backs every property getter; each getter reads through it and wraps its IOException.
     */
    private PropertyFile taskProperties;

        
    /**
       Create template instance for use by system
    */
    public TemplateRepository(String templateName) {                 
    	// templateName may include path
        this.templateDir = TEMPLATE_DIR+FS+templateName;
        // Elements that apply to every data set; validateTemplate checks them only when this
        // directory exists.
        this.commonJobElementsDir = templateDir+FS+"common"+FS+"job_elements";
        this.dataSetDir = templateDir+FS+"datasets";
        // Read failures of this file surface later from the property getters as
        // TemplateFormatException that name this file.
        this.taskProperties = new PropertyFile(templateDir+FS+"job.properties", false);
    }
    
    /**
     * Returns the resolved template root, that is the template name prefixed by TEMPLATE_DIR.
     */
    public String getPath() {
    	return templateDir;
    }
    
    ////////////////////////////////////////////////////////////////
    // check environment 
    ////////////////////////////////////////////////////////////////

    static public void checkEnvironment() throws IOException { 
        // Because TEMPLATE_DIR falls back to ".", this check fails only when the templateDir
        // property is set to a zero-length value.
        if (TEMPLATE_DIR.length() == 0) 
            throw new IOException("templateDir property not set.");              
    }
            
    /** Returns whether this is a Rapids-managed (as opposed to "standalone") job */
    public boolean isManaged() throws TemplateFormatException {
    	// Any RUNTIME value makes the template managed; validateTemplate then rejects PLATFORMS,
    	// and validateElements rejects element subdirectories.
    	return getRuntime() != null;
    }
    
        
    // =================================================================
    //  Static Methods
    // =================================================================

    static public String getClientElementPath(String elementName) {
        // Builds a path only; callers test with isFile or isDirectory whether it is a standard or
        // a native element.
        return clientElementsDir+FS+elementName;            
    }
                
        
        
    // =================================================================
    //  TEMPLATE DIR File Accessors
    // =================================================================        
    
    // directories
    
    private String getDataSetDir(String dataSetName) {
        // Each data set has its own subdirectory; data set "small" resolves to
        // templateDir/datasets/small.
        return dataSetDir+FS+dataSetName;
    }

    // files
    
    private String getParamSetFile(String dataSetName) {
        // One line per task; getParamSet splits each line into arguments.
        return getDataSetDir(dataSetName)+FS+"parameters.txt";
    }
    
    /**
     * Holds one directory per task input, each named after the files it contains; see
     * validateDataSet.
     */
    private String getTaskElementDir(String dataSetName) {
        return getDataSetDir(dataSetName) + FS + "task_elements";
    }
    
    /**
     * Elements shared by every task of this data set, validated like the common ones.
     */
    private String getJobElementDir(String dataSetName) {
        return getDataSetDir(dataSetName) + FS + "job_elements";
    }
        
		
    // =================================================================
    //  RESULTS DIR File Accessors
    // =================================================================		
		
    public String getResultPath(String resultSetName, String fileName) {
    	// Result files sit directly inside the result set directory, under the template's
    	// resultsets directory.
    	return getResultSetDir(resultSetName)+FS+fileName;
    }

    /**
     * Written by setCommandLine.
     */
    private String getCommandLineFile(String resultsetName) {
    	return getResultSetDir(resultsetName) + FS + "command_line.txt";
    }

    /**
     * Public so callers can read back the id that setJobId wrote.
     */
    public String getJobIdFile(String resultsetName) {
    	return getResultSetDir(resultsetName) + FS + "jobid.txt";
    }
		
    /**
     * Same path whether or not the result set exists; resultSetExists and createResultSet test and
     * create it.
     */
    public String getResultSetDir(String resultSetName) {
        return templateDir+FS+"resultsets"+FS+resultSetName;
    }


		
    // =================================================================
    //  PROPERTY ACCESSORS
    // =================================================================
    
    /** List of file names to be retrieved by Rapids client upon job completion *
     * @throws TemplateFormatException */
    public String[] getOutputFiles() throws TemplateFormatException
    {        return getStringListProperty("OUTPUT_FILES");}
    
    /**
     * parseLine keeps quoted words together, so COMMAND_LINE=run "my file" gives the two arguments
     * run and my file; a null value passes through parseLine as null.
     */
    public String[] getCommandLine() throws TemplateFormatException
    {        return parseLine(getJobProperty("COMMAND_LINE"));}
    
    /**
     * The platform string is appended to the key, so platform p1 reads COMMAND_LINE.p1.
     */
    public String[] getPlatformCommandLine(String platform) throws TemplateFormatException
    {        return parseLine(getJobProperty("COMMAND_LINE."+platform));}
    
    /**
     * Tokenised by parseLine in the same way as COMMAND_LINE.
     */
    public String[] getEnv() throws TemplateFormatException
    {        return parseLine(getJobProperty("ENV"));}
    
    /**
     * isManaged treats a null result as a standalone job.
     */
    public String getRuntime() throws TemplateFormatException
    {	return getJobProperty("RUNTIME"); }
    
    /** @throws TemplateFormatException */
    public String[] getRequiredExtensions() throws TemplateFormatException
    {        return getStringListProperty("REQUIRED_EXTENSIONS");}

    /** @throws TemplateFormatException */
    public Boolean getRequireNetworkAccess() throws TemplateFormatException
    {        return getBooleanProperty("REQUIRE_NETWORK_ACCESS");}
    
    /** @throws TemplateFormatException */
    public Boolean getDebugTask() throws TemplateFormatException
    {        return getBooleanProperty("DEBUG_TASK");}

    /** @throws TemplateFormatException */
    public Boolean getCheckpointTask() throws TemplateFormatException
    {        return getBooleanProperty("CHECKPOINT_TASK");}
    
    /** @throws TemplateFormatException */
    public String[] getClientElementNames() throws TemplateFormatException
    {        return getStringListProperty("CLIENT_ELEMENTS");}
		
    /** @throws TemplateFormatException */
    public Integer getInterimResultFrequency() throws TemplateFormatException
    {       return getIntegerProperty("INTERIM_RESULT_FREQUENCY");}

    /** @throws TemplateFormatException */
    public Integer getProgressReportFrequency() throws TemplateFormatException
    {       return getIntegerProperty("PROGRESS_REPORT_FREQUENCY");}
		
    /** @throws TemplateFormatException */
    public String[] getPlatforms() throws TemplateFormatException
    {       return getStringListProperty("PLATFORMS");}
		
    /**
     * Returned as the raw string; no unit or number parsing happens here.
     */
    public String getDiskQuota() throws TemplateFormatException
    {	return getJobProperty("DISK_QUOTA");}

    public String getExceptionFileName() throws TemplateFormatException
    {	return getJobProperty("EXCEPTION_FILE");}

    
    // =================================================================
    //  PROPERTY GETTERS
    // =================================================================		
		
    private String getJobProperty(String propertyName) throws TemplateFormatException {
        // Every getter wraps read failures this way, so callers handle one exception type that
        // names the property file.
        try {
            return taskProperties.getStringProperty(propertyName);
        }
        catch (IOException e) {
            throw new TemplateFormatException("Problem reading property file: "+taskProperties.getFileName(), e);
        }
    }
    
    private Boolean getBooleanProperty(String propertyName) throws TemplateFormatException {
        try {
            return taskProperties.getBooleanProperty(propertyName);
        }
        catch (IOException e) {
            throw new TemplateFormatException("Problem reading property file: "+taskProperties.getFileName(), e);
        }
    }
    
    private Integer getIntegerProperty(String propertyName) throws TemplateFormatException
    {
        try {
            return taskProperties.getIntegerProperty(propertyName);
        }
        catch (IOException e) {
            throw new TemplateFormatException("Problem reading property file: "+taskProperties.getFileName());
        }
        catch (NumberFormatException e) {
            // A value that isn't a whole number is reported with the property name rather than the
            // file name.
            throw new TemplateFormatException("Invalid integer value for property: "+propertyName, e);
        }
    }
    
    public String[] getStringListProperty(String propertyName) throws TemplateFormatException
    {
        try {
            // Splitting the value into list items is left to PropertyFile.
            return taskProperties.getStringListProperty(propertyName);
        }
        catch (IOException e) {
            throw new TemplateFormatException("Problem reading property file: "+taskProperties.getFileName(), e);
        }
    }
    
    
    /** @return null if there is no scheduling constraints file */
    public SchedulingConstraints getSchedulingConstraints() throws IOException, JAXBException {
        // Optional file at the template root.
        File src = new File(templateDir+FS+"schedulingConstraints.xml"); 
        // A missing file is normal and means no constraints, while a path that exists but can't be
        // read as a file is an error.
        if (!src.exists()){
        	return null;
        }
        if (!src.isFile() || !src.canRead()) {
            throw new IOException("Cannot read scheduling constraints file \""+src+"\"");
        }
        // A new JAXBContext per call; validateTemplate calls this only to bring parse errors to
        // light.
        JAXBContext context = JAXBContext.newInstance(SchedulingConstraints.class);
        Unmarshaller unmarshaller = context.createUnmarshaller(); 
        // parse without DTDs or external entities
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // DTD support and external entities are both switched off before the reader is made, so
        // the document cannot expand entity declarations or pull in other files.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // try-with-resources closes the stream even when unmarshalling throws.
        try (InputStream in = new FileInputStream(src)) {
            XMLStreamReader reader = xif.createXMLStreamReader(in);
            return (SchedulingConstraints) unmarshaller.unmarshal(reader);
        } catch (XMLStreamException e) {
            // StAX errors are rethrown as JAXBException, so callers deal with a single parse
            // exception type.
            throw new JAXBException(e);
        }
    }
    
    
    // =================================================================
    //  ELEMENTS ACCESSORS
    // =================================================================      
    
    public File[] getCommonJobElementFiles() {
        // Null rather than an empty array when the directory is missing, since File.listFiles
        // returns null for a non-directory.
        return getFilesIgnoreMeta(commonJobElementsDir);
    }                
    
    public File[] getJobElementFiles(String dataSetName) {
        return getFilesIgnoreMeta(getJobElementDir(dataSetName));
    }                
    
    /**
     * Each entry is a directory of per-task input files.
     */
    public File[] getTaskElementDirs(String dataSetName) { 
        return getFilesIgnoreMeta(getTaskElementDir(dataSetName));
    }
    
    private File[] getFilesIgnoreMeta(String path)
    {
        File file = new File(path); 
        // A fresh filter per listing; listFiles asks it about each entry in the directory.
        ExcludeFilter filter = new ExcludeFilter(EXCLUDE_FILE); 
        // Null when the path is not a directory or cannot be listed; File.listFiles guarantees no
        // order.
        return file.listFiles(filter); 
    }
        
    
    
    // =================================================================
    //  DATA SET ACCESSORS
    // =================================================================      
    
    
    /** Return tokenized parameter set - null if no param file */ 
    public String[][] getParamSet(String dataSetName) {    	    	
    	// A missing file means the data set has no parameter file, and null tells callers to count
    	// tasks from task element directories instead.
    	File f = new File(getParamSetFile(dataSetName));
    	
    	if(!f.exists())
    		return null;
    	
        // Tokens come from parseLine, so rows can differ in length.
        String[] lines = FileUtil.loadStrings(getParamSetFile(dataSetName)); 
        // Row i holds the arguments of line i.
        String[][] args = new String[lines.length][]; 
        for(int i=0; i < lines.length; i++)
            args[i] = parseLine(lines[i]);                        
        return args; 
    }    
    
		
    // =================================================================
    //  RESULT SET FILE UTILITIES
    // =================================================================            
		
    public boolean resultSetExists(String resultSetName) { 
        File src = new File(getResultSetDir(resultSetName));         
        // True for any file system entry at that path, not only a directory.
        return src.exists(); 
    }           
    
    public void removeResultSet(String resultSetName) { 
        File src = new File(getResultSetDir(resultSetName));
        // Removes the whole result set tree through FileUtil.
        FileUtil.deleteDir(src);
    }
    
    public boolean createResultSet(String resultsetName) { 
        File src = new File(getResultSetDir(resultsetName));
        // mkdirs returns false both when the directory already exists and when creation fails, so
        // false doesn't tell the two apart.
        return src.mkdirs();
    }

    public void setCommandLine(String resultsetName, String commandline) throws TemplateFormatException, IOException {
    	// Stores the text in command_line.txt inside the result set directory.
    	FileUtil.writeStringToFile(commandline, getCommandLineFile(resultsetName));
    }

    public void setJobId(String resultsetName, String jobId) throws TemplateFormatException, IOException {
    		// Stores the id in jobid.txt, the path getJobIdFile returns.
    		FileUtil.writeStringToFile(jobId, getJobIdFile(resultsetName));
    }

        
    // =================================================================
    //  VALIDATE TEMPLATE
    // =================================================================
        
    /** Verify that template directory exists */
    public boolean exists() { 
        File template = new File(templateDir);
        // Only the directory is checked; validateTemplate examines its contents.
        return template.isDirectory();      
    }
        
        
    /** Verify that template is valid and contains well-formed elements */ 
    public void validateTemplate() throws TemplateFormatException {       
        File template = new File(templateDir);
        if (!template.isDirectory()) {
            throw new TemplateFormatException("Template directory does not exist: "+template);
        }
        // RUNTIME and PLATFORMS are mutually exclusive; either one alone passes.
        if(getPlatforms() != null && getRuntime() != null)
        	throw new TemplateFormatException("Can't specify RUNTIME and PLATFORMS.");
        
        
        // common dir
        File dir = new File(commonJobElementsDir);              
        // A template with no common element directory is valid.
        if (dir.isDirectory()) {
            validateElements(dir); 
        }        
        try {
         // Parsed only to surface errors; the result is discarded, and a missing file passes.
         getSchedulingConstraints();
        } catch (IOException e) {
        	// Includes the case of a path that exists but is not a readable file.
        	throw new TemplateFormatException("Cannot read schedulingConstraints.xml: "+e);
        } catch (JAXBException e) {
        	throw new TemplateFormatException("Error in schedulingConstraints.xml: "+e);
		}
    }        
        
    private void validateElements(File dir) throws TemplateFormatException { 
        ExcludeFilter filter = new ExcludeFilter(EXCLUDE_FILE); 
        // A null listing leaves nothing to check, because the loop condition tests for null.
        File[] list = dir.listFiles(filter);
        for(int i=0; list != null && i < list.length; i++) {  
           // Plain files pass unchecked; only subdirectories, which hold native elements, are
           // examined.
           if (list[i].isDirectory()) {
               // RUNTIME is reread for each subdirectory found, and any subdirectory fails in a
               // managed template.
               if (isManaged())
                  throw new TemplateFormatException("Bundle elements not supported in sandbox mode: "+list[i].getPath());
               validateNativeElement(list[i]);               
           }
        }				
    }
        
            
        
    /** validate data set */        
    public void validateDataSet(String dataSetName) throws TemplateFormatException {        
        // validate data set dir
        File dir = new File(getDataSetDir(dataSetName));        
        if (!dir.isDirectory()) {
            throw new TemplateFormatException("Specified data set does not exist."); 
        }     
        // -1 until a parameter file or the first task element directory sets the count
        int nEntries = -1;
                        
        // validate params
        String[][] paramSet = getParamSet(dataSetName);        
        if (paramSet != null) {
            // Parameter lines set the expected task count, which every task element directory must
            // then match.
            nEntries = paramSet.length;            
            // A parameter file that exists but has no lines is an error, whereas a missing
            // parameter file leaves the count unset.
            if (nEntries == 0) {
                throw new TemplateFormatException("Data set error: parameter file is empty.");
            }
        }
        
        // validate job elements
        File jobElementDir = new File(getJobElementDir(dataSetName));              
        // A data set without job elements is allowed.
        if (jobElementDir.isDirectory()) {
            validateElements(jobElementDir); 
        }        
        
        // validate task elements and cardinality        
        File[] taskElementDirs = getTaskElementDirs(dataSetName);
        for(int i=0; taskElementDirs!=null && i < taskElementDirs.length; i++) {
            // The directory name gives the naming pattern: its base name is the prefix its task
            // input files start with.
            String prefix = taskElementDirs[i].getName();
            String baseName = FileUtil.getFileBaseName(prefix);
            // The filter built from that base name selects the task input files in the directory.
            PrefixFilter filter = new PrefixFilter(baseName); 
            File[] inputFiles = taskElementDirs[i].listFiles(filter);
            // A missing or unreadable directory listing counts as zero input files rather than an
            // error, so it only fails when another source set another count.
            if ((inputFiles == null) || (inputFiles.length == 0)) {
                inputFiles = new File[0]; 
            }
            // Without a parameter file the first directory sets the count and later ones must
            // match; with 4, 4 and 3 files the third directory fails.
            if (nEntries == -1) {
                nEntries = inputFiles.length;                
            }
            else if (nEntries != inputFiles.length) {
                throw new TemplateFormatException("Data set error: inconsistency in cardinality of data set");
            }
            // Task element directories may themselves hold native element subdirectories, checked
            // like any other element.
            validateElements(taskElementDirs[i]);
        }
    }
        
    
    /**
     * Unlike validateDataSet, this counts by the highest numeric suffix rather than by the number
     * of files.
     */
    public int getNumTasks(String dataSetName, File taskElementDir) {
    	String prefix = taskElementDir.getName();
    	String baseName = FileUtil.getFileBaseName(prefix);
    	PrefixFilter filter = new PrefixFilter(baseName); 
    	File[] inputFiles = taskElementDir.listFiles(filter);
    	Vector<Integer> taskNumbers = new Vector<Integer>();
    	for(int i=0; inputFiles != null && i < inputFiles.length; i++) {
    		Integer taskNum = 0;
    		String fName = FileUtil.getFileBaseName(inputFiles[i].getName());
    		// What follows the prefix in the file's base name is the task number; with prefix in,
    		// a base name in12 gives 12.
    		String taskNumString = fName.substring(baseName.length());
    		try {
    			// Any suffix that isn't an integer, including a base name equal to the prefix,
    			// makes the whole result -1.
    			taskNum = Integer.parseInt(taskNumString);
    		} catch (NumberFormatException e) {return -1;}
    		taskNumbers.add(taskNum);
    	}
    	// Adds one to the largest parsed suffix, so a gap still counts: suffixes 0, 1 and 4 give 5
    	// tasks. With no matching files there are no tasks.
    	if (taskNumbers.isEmpty()) {
    		return 0;
    	}
    	return Collections.max(taskNumbers)+1;
    }
        
    /**
     * Builds the name getNumTasks parses: base name, task id, then the directory's extension; a
     * directory in.dat split into in and dat maps task 7 to in7.dat inside it.
     */
    public File getTaskInputFile(String ds, File taskElementDir, String taskId){
    	String inputFile = taskElementDir.getName();
		String baseName = FileUtil.getFileBaseName(inputFile);
		String ext = FileUtil.getFileExt(inputFile);
		// Directory names without an extension give file names without one, so no trailing dot is
		// added.
		if(ext.length()>0) {
		   return new File(taskElementDir+FS+baseName+taskId+"."+ext);
		}else {
		   return new File(taskElementDir+FS+baseName+taskId);
		}	
    }
    
    /** return number of tasks in data set */
    public int getNumTasks(String dataSetName) throws TemplateFormatException {
        // Only the first listed directory is counted; validateDataSet is what checks that the
        // other directories agree.
        File[] taskElementDirs = getTaskElementDirs(dataSetName);   
        if ((taskElementDirs != null) && (taskElementDirs.length > 0)) {
        	return getNumTasks(dataSetName, taskElementDirs[0]);
        } 
        else {
            // Without task element directories there is one task per parameter line, and zero when
            // there is no parameter file either.
            String[][] paramSet = getParamSet(dataSetName);
            if (paramSet == null)
                return 0;                       
            return paramSet.length;
        }
    }
		
    /** Returns true if this is a simple template (one without data sets) */
    public boolean isSimpleTemplate() throws TemplateFormatException
    {	return !hasDataSets();}

    /** Returns true if the job has parameters */
    public boolean hasParams() 
    {
        File dsd = new File(dataSetDir);
        File[] fileList = dsd.listFiles();
        // True when the datasets directory has any entry at all, even a plain file.
        return fileList != null && fileList.length > 0;
    }

    /** Returns true if the template specifies datasets */
    public boolean hasDataSets() throws TemplateFormatException
    {
        File dsd = new File(dataSetDir);
        File[] fileList = dsd.listFiles();
        // A missing datasets directory lists as null, so the template then counts as simple.
        return fileList != null && fileList.length > 0;
    }



    // =================================================================
    //  CLIENT ELEMENT MANAGEMENT
    // =================================================================      
    
    /** Verify that client element meets specifications */        
    static public void validateClientElement(String elementName) throws TemplateFormatException {
        // A missing element is neither directory nor file, so it fails the second check.
        File f = new File(getClientElementPath(elementName));
        // Directory elements must follow the native layout; a plain file needs no further checks.
        if (f.isDirectory())
        	validateNativeElement(f);
        else if(!f.isFile())
        	throw new TemplateFormatException("Unexpected file type for element: "+elementName);
    }
    
    /** return true if client element is native (with one or more bundles) */ 
    static public boolean isNativeClientElement(String elementName) {        
        File f = new File(getClientElementPath(elementName));
        // A directory here means a native element, laid out as validateNativeElement requires.
        return f.isDirectory();
    }
    
    /** return true if client element is a plain file */ 
    static public boolean isStandardClientElement(String elementName) {        
        File f = new File(getClientElementPath(elementName));
        // A plain file is a standard element, which generateClientElementBundle leaves unbundled.
        return f.isFile(); 
    }
                
    /**
     * Enforces element directory, then one subdirectory per platform, then exactly one plain file
     * in each; elem/p1/lib.so passes, while two files in elem/p1 fail.
     */
    private static void validateNativeElement(File neDir) throws TemplateFormatException {        
        ExcludeFilter filter = new ExcludeFilter(EXCLUDE_FILE); 
        File[] list = neDir.listFiles(filter); 
                
        // An element with no entries left after exclusion is an error.
        if (list == null || list.length == 0) {
            throw new TemplateFormatException("Native element <"+neDir.getName()+"> has no platform directories.");
        }
            
        for(int i=0; list!=null && i < list.length; i++) {  
            if (!list[i].isDirectory()) {
                throw new TemplateFormatException("Native element <"+neDir.getName()+"> expected platform directory and found plain file <"+list[i].getName()+">.");
            }                
            // The same exclude filter applies at platform level, so excluded files don't count
            // toward the one-file rule.
            File[] elems = list[i].listFiles(filter); 
            if ((elems == null || elems.length == 0)) {
                throw new TemplateFormatException("Error in native element <"+neDir.getName()+">. No file supplied for platform <"+list[i].getName()+">.");
            }                
            else if (elems.length != 1) {
               throw new TemplateFormatException("Error in native element <"+neDir.getName()+"> platform <"+list[i].getName()+">. "+"Found multiple files.");
            }
            else if (!elems[0].isFile()) {
                throw new TemplateFormatException("Error in native element <"+neDir.getName()+"> platform <"+list[i].getName()+">. "+"Expected normal file, but found <"+elems[0].getName()+">. ");
            }
        }
    }
    
    static public String getClientElementBundlePath(String elementName) {
        // Prefers elementName.jar and falls back to the bare name.
        File f =  new File(clientElementBundlesDir, elementName+".jar");
        if(!f.exists()) 
        	f = new File(clientElementBundlesDir, elementName);
        // The path is returned even when neither candidate exists.
        return f.getPath();
    }

    static public void generateClientElementBundle(String elementName) throws TemplateFormatException, IOException {
    	// Missing or malformed elements throw here, before any directory is created.
    	validateClientElement(elementName);
    	
    	// Plain-file elements need no bundle.
    	if(!isNativeClientElement(elementName))
    		return;
    		    	
    	String srcPath = getClientElementPath(elementName);
    	String destPath = clientElementBundlesDir;
    	
        File bundleDir = new File(destPath); 
        // A plain file where the bundle directory should be is an error rather than being
        // replaced.
        if (bundleDir.exists()) {
        	if(!bundleDir.isDirectory())
        		throw new TemplateFormatException("bad bundle directory: "+bundleDir.getPath());
        }
        else{
        	// mkdirs creates any missing parent directories as well.
        	boolean success = bundleDir.mkdirs();
        	if(!success)
        		throw new TemplateFormatException("couldn't create bundle directory: "+bundleDir.getPath());
        }
        
       File src = new File(srcPath);
        
       // NativeBundle builds the bundle from the element directory into the shared bundles
       // directory.
       if (src.isDirectory()) {
           // is bundle, create jar   
           NativeBundle.generateNativeElementBundle(srcPath, destPath);
       }
    }
    
    
    
    /**
     * Example: run -n "a b" 'c' gives run, -n, a b and c; a null line gives null.
     */
    public String[] parseLine(String line) {
		List<String> matchList = new ArrayList<String>();
		// unquoted tokens, or the contents of double- or single-quoted strings
		String regex = "[^\\s\"']+|\"([^\"]*)\"|'([^']*)'";
		// Compiled on every call.
		Pattern pattern = Pattern.compile(regex);

		if(line != null)
		{
			Matcher matcher = pattern.matcher(line);
			
			while (matcher.find()) {
				// Group 1 holds double-quoted contents and group 2 single-quoted ones; "" gives an
				// empty token because the group matched and is non-null.
				if (matcher.group(1) != null) {           
					matchList.add(matcher.group(1));
				} else if (matcher.group(2) != null) {   
					matchList.add(matcher.group(2));
				} else {                                   
					matchList.add(matcher.group());
				}
			}
			return matchList.toArray(new String[matchList.size()]);
		}
		else
			return null;
		
	}
    
    /**
     * Loads the scheduling constraints of the template element.unmanaged under TEMPLATE_DIR,
     * converts them and prints the parsed object.
     */
    public static void main(String args[]) throws Exception {
    	TemplateRepository tr = new TemplateRepository("element.unmanaged");
    	SchedulingConstraints sc = tr.getSchedulingConstraints();
    	
    	sc.toTaskSpecSchedulingConstraints();
    	System.out.println("sc="+sc);
    }
}
