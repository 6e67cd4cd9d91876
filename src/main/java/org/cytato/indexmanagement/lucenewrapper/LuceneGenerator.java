package org.cytato.indexmanagement.lucenewrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.FullTextIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexField;
import org.cytato.indexmanagement.common.IndexGenerator;
import org.cytato.indexmanagement.common.XMLProfileParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class exposes the functionality of Lucene indexes on the java level
 *
 */
public class LuceneGenerator implements IndexGenerator
{

   static CYTATOLog logger = new CYTATOLog(LuceneGenerator.class);
   
   //Base directories for index files and incoming deletion system files
   private final String baseIndexDir;
   private final String deletionDir;

   //Index access components
   private IndexWriter writer = null;
   private IndexWriter ramWriter = null;
   private IndexReader reader = null;
   private IndexReader ramReader = null;
   private RAMDirectory ramDir = null;
	
   //Container for the index type (index field structure)
   private String indexDir = null;
   private FullTextIndexType idxType = null;
	
   //Analyzer which will process indexed content (no stopwords are removed)
   private Analyzer NoStopAnalyser = new StandardAnalyzer(new String[0]);
   
   /**
    * Constructor. Initialises the base directories for index storage 
    * and deletion file processing and prepares them for work
    * @param baseIndexDir
    * @param deletionDir
    */
   public LuceneGenerator(String baseIndexDir, String deletionDir){
	
      // Both directories are joined to names by plain concatenation, so each must end with a path
      // separator.
      this.baseIndexDir = baseIndexDir;
      this.deletionDir = deletionDir;
		
      File ddFile = new File(deletionDir);
      //if the directory doesn't already exist, create it.
      if (!ddFile.exists())
      {
         ddFile.mkdirs();
      }
		
   }
	


   @Override
   /**
    * Creates a new index inside the standard index directory and prepares Lucene components for its usage
    * @param indexName - Name of the index
    * @param idxType - Index field structure
    * @param forceCreate - Overwrite index if it already exists
    */
   public synchronized void createIndex(String indexName, FullTextIndexType idxType, boolean forceCreate) throws IndexException
   {
      // Opening and closing a writer leaves an empty index on disk. With forceCreate false, a
      // missing index makes IndexWriter throw. The RAM writer is not opened here, so openIndex is
      // still needed before inserting.
      try{

         logger.info("creating index: " + indexName);
         //create a new index by opening a writer and closing it
         writer = createLuceneIndexWriter(baseIndexDir+indexName, forceCreate);
         writer.close();
			
         //set the search directory to the index name and the index structure to the specified types
         indexDir = indexName;
         this.idxType = idxType;
			
      }
      catch(Exception e){
         //wrap and forward any exception that occurs as an IndexException
         throw new IndexException(e);
      }
   }
	

   /**
    * Sets the similarity for the indexing method and opens an IndexWriter for the index in the File Directory
    * @param dir - directory in the file system where the index is located
    * @param forceCreate - If true, overwrite the index if it already exists
    * @return A FS-located IndexWriter component
    * @throws IOException
    */
   private IndexWriter createLuceneIndexWriter(String dir, boolean forceCreate) throws IOException{
	   
	   //sets a global similarity for index scanning
	   GlobalSimilarity similarity = new GlobalSimilarity();
	   //open an indexwriter inside the specified directory, based on whether the index should be recreated and using the no-stopword analyser
	   IndexWriter indexWriter = new IndexWriter(dir, NoStopAnalyser, forceCreate);
	   // Norms are computed at indexing time with the writer's similarity, so stored length norms
	   // come from GlobalSimilarity.lengthNorm.
	   indexWriter.setSimilarity(similarity);
	   
	   return indexWriter;
   }

   /**
    * Sets the similarity for the indexing method and opens an IndexWriter for the index in the memory Directory
    * @param dir - RAM directory to open an index writer 
    * @param forceCreate - If true, overwrite the index if it already exists
    * @return A memory-located IndexWriter component
    * @throws IOException
    */
   private IndexWriter createLuceneIndexWriter(Directory dir, boolean forceCreate) throws IOException{
   	
	   //sets a global similarity for index scanning
  	   GlobalSimilarity similarity = new GlobalSimilarity();
       //open an indexwriter inside the specified directory, based on whether the index should be recreated and using the no-stopword analyser
  	   IndexWriter indexWriter = new IndexWriter(dir, NoStopAnalyser, forceCreate);
  	   indexWriter.setSimilarity(similarity);
      
  	   return indexWriter;
   }

   @Override
   /**
    * Opens the index inside the specified index directory and creates in memory the required Lucene components
    */
   public synchronized void openIndex(String indexName) throws IndexException
   {
	   try{
		   //Create a ram directory in memory to handle new additions
		   ramDir = new RAMDirectory();
		   // Reopening replaces the RAM directory, so documents not yet committed to the previous
		   // one are not merged. idxType is not set here; it must come from createIndex or
		   // setIndexType.
		   ramWriter = createLuceneIndexWriter(ramDir, true);
		   //set the actual index directory
		   indexDir = indexName;
		   logger.info("opening index: " + indexDir);
	   }
	   catch(IOException e){
		   throw new IndexException(e);
	   }
   }

   @Override
   /**
    * Sets the index structure
    */
   public synchronized void setIndexType(FullTextIndexType idxType) throws IndexException
   {
	   this.idxType = idxType;
   }

   @Override
   /**
    * Gets the total size of the index on the file system
    */
   public synchronized long getIndexFileSize() throws IndexException
   {
	   // A missing or unreadable directory or file makes getFileSize throw IndexException.
	   String directoryPath = baseIndexDir + indexDir;
      File f = new File(directoryPath);
      return getFileSize(f);
   }
	
   /**
    * Recursively sums the size in bytes of the given file and all its child files
    * @param file - File to get the size from. If it's a directory, navigates through all its "descendants"
    * @return
    */
   private synchronized long getFileSize(File file) throws IndexException {
      //If the file can be read, either add its length or, if it's a directory, add the length of all its child files
      if (file.canRead()){
         //retrieve the file or directory's size
         if (file.isDirectory()) {
            long size = 0;
            // list() returns null on an I/O error, and such a directory counts as zero bytes.
            String[] files = file.list();
            if (files != null)
            {
               //recursive call for all underlying files
               for (int i = 0; i < files.length; i++) {
                  size += getFileSize(new File(file, files[i]));
               }
            }
            return size;
         }
         else{
            return file.length();
         }
      }
      else {
         throw new IndexException("Unable to get the size of the Index");
      }
   }

   @Override
   /**
    * Aborts the uncommitted additions by closing the RAM Writer and replacing the RAM directory with a new one
    */
   public synchronized void abort() throws IndexException
   {
      // Discards only documents added to the RAM index since the last open, commit or abort.
      try{
         //close and renew the RAM-based writer
         if (ramWriter != null)
         {
            ramWriter.close();
         }
         ramDir = new RAMDirectory();
         ramWriter = createLuceneIndexWriter(ramDir,true);
      }
      catch(IOException e)
      {
         throw new IndexException(e);
      }
   }

   @Override
   /**
    * Commits all changes from the RAM directory to the filesystem-based index and prepares the RAM directory for new additions
    */
   public synchronized void commit() throws IndexException
   {
      try {
         // The RAM writer is closed first so all its buffered documents are in ramDir before the
         // merge. Calling commit before openIndex throws, wrapped as IndexException.
         ramWriter.close();
         Directory[] mergeDirs = {ramDir};
         //merge the ram index inside the filesystem index and close
         writer = createLuceneIndexWriter(baseIndexDir+indexDir,false);
         try {
            writer.addIndexes(mergeDirs);
         } finally {
            writer.close();
         }
         //recreate the RAM directory
         ramDir = new RAMDirectory();
         ramWriter = createLuceneIndexWriter(ramDir,true);
      }
      catch (Exception e) {
         throw new IndexException(e);
      }
   }

   @Override
   /**
    * Gets the total size of the committed part of the index on the filesystem
    */
   public synchronized long getCommittedFileSize() throws IndexException
   {
      try{
         long size = 0;
         //get the directory of the filesystem-based index (the writer is closed after each use)
         Directory tempDir = FSDirectory.getDirectory(baseIndexDir+indexDir);
         String[] files;
         //sum up the total size of the index files
         if ((files = tempDir.list()) != null) 
         {
            for (String fileName : files) 
            {
               size += tempDir.fileLength(fileName);
            }
         }
         tempDir.close();
         return size;
      }
      catch(Exception e)
      {
         throw new IndexException(e);
      }
   }

   @Override
   /**
    * Get the size of the non-committed part of the index on the RAM memory 
    */
   public synchronized long getUnCommittedFileSize() throws IndexException
   {
      try
      {
         // Throws IndexException, wrapping a NullPointerException, if openIndex was never called.
         return ramDir.sizeInBytes();
      }
      catch(Exception e)
      {
         throw new IndexException(e);
      }
   }

   /**
    * Creates an file with xml formatting where marked deletions are written
    * @return a file containing all the marked objectID deletion list
    * @throws IndexException
    */
   private synchronized File createDeletionFile() throws IndexException {
      try
      {		
         File deletionFile;
         int deletionCount = 0;
         //find a name for the deletion file and start a file corresponding to this name
         do {
            // Probes deletion0.xml, deletion1.xml and so on, taking the first name that does not
            // exist yet.
            deletionFile = new File(deletionDir + "deletion" + (deletionCount++) + ".xml"); 
         }
         while(deletionFile.exists());
			
         //create and populate the deletion file for the first time
         deletionFile.createNewFile();
         FileWriter writer = new FileWriter(deletionFile);
         // The file ends with the empty <IDList/> tag, which addToDeletionFile later turns into an
         // opening tag.
         writer.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><IDList/>");
         //close the file after the first entry
         writer.close();
			
         return deletionFile;

      }
      catch(Exception e){
         throw new IndexException(e);
      }

   }

   @Override
   /**
    * Merges the given index into the index and returns the change in docCount
    * @param inputIndex - the directory of the index to be merged
    * @throws IndexException
    */
   public synchronized int mergeIndex(File inputIndex) throws IndexException
   {
      try {
         // create=false requires an existing index. The return value is the document count after
         // the merge minus the count before it.
         IndexWriter mergeWriter = createLuceneIndexWriter(baseIndexDir+indexDir,false);
         Directory inputDirectory = null;
         try {
            int docCount = mergeWriter.docCount();
            // create=false opens the input directory as it is rather than emptying it.
            inputDirectory = FSDirectory.getDirectory(inputIndex.getAbsolutePath(), false);
            Directory[] mergeDirs = {inputDirectory};
            mergeWriter.addIndexes(mergeDirs);
            return mergeWriter.docCount() - docCount;
         } finally {
            mergeWriter.close();
            if (inputDirectory != null)
               inputDirectory.close();
         }
			
      } catch (Exception e) {
         logger.error("Error while merging index.",e);
         throw new IndexException(e);
      }
   }

   @Override
   /**
    * Parses the specified deletion file for IDs to be deleted from the index. It returns the number of processed IDs
    */
   public synchronized int mergeDeletionFile(File deletionFile) throws IndexException
   {		
      try
      {
         //get a SAX parser to parse the XML format of the deletion file
         IdDeletionHandler deletionHandler = new IdDeletionHandler();
         SAXParserFactory factory = SAXParserFactory.newInstance();
         //reject DOCTYPE declarations so that no external entities are resolved
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         SAXParser saxParser = factory.newSAXParser();
         XMLReader xmlReader = saxParser.getXMLReader();
         xmlReader.setContentHandler(deletionHandler);
         try {
            xmlReader.parse(new InputSource(deletionFile.toURI().toURL().toString()));
         } finally {
            //closing the reader writes the deletions and releases the index lock
            reader.close();
         }
         // Counts non-empty ID texts processed, not documents removed. An ID whose deletion throws
         // fails the merge.
         return deletionHandler.getDeletionCount();
      }
      catch(Exception e)
      {
         throw new IndexException(e);
      }
   }
	
   private class IdDeletionHandler extends DefaultHandler{
      int count;
      boolean isID;
		
      public IdDeletionHandler() throws Exception
      {
         //at the handler creation open the index Reader for filesystem write operations
         count = 0;
         // Opens the on-disk index into the shared reader field, and every ID found in the file is
         // deleted through it. This throws if the directory holds no index.
         reader = IndexReader.open(baseIndexDir+indexDir);
      }
		
      /**
       * This function is called for every XML opening tag that is encountered.
       * Marks whether the tag is an ID tag
       */
      @Override
      public void startElement(String ns,String sname,String qName,Attributes atts){
         //verify that the new tag is for an ID to follow
         isID = qName != null && qName.trim().equalsIgnoreCase("id");
      }
		
      /**
       * Function called for every encountered data field. If there is a previous ID tag pending its value, it retrieves it, trims it and calls the delete function.
       */
      @Override
      public void characters(char[] ch, int start,int length) throws SAXException{
         // isID stays set after </id> until the next start tag, so whitespace between elements
         // also arrives here; the empty check skips it. SAX may deliver one text node in several
         // chunks, and each non-empty chunk is treated as a separate ID.
         if(isID){
            //get the ID string inside the tags
            String id = new String(ch,start,length);
            //trim any preceding or trailing whitespace characters and delete the entries with this ID
            id = id.trim();
            if (!id.equals(""))
            {
               try
               {
                  // objectid is the lowercased field name that insertRowSet writes for ObjectID
                  // values.
                  Term idTerm = new Term("objectid",id.trim());
                  //delete all index entries (Fields) containing the ID
                  reader.deleteDocuments(idTerm);
                  count++;
               }
               catch(Exception e)
               {
                  throw new SAXException(e);
               }
            }
         }	
      }
		
      /**
       * Return the number of IDs that were processed by the deletion process
       * @return
       */
      public int getDeletionCount()
      {
         return count;
      }
   }

   @Override
   /**
    * Function invoked when no other additions are to follow.
    * Committing all RAM files so that no data is lost from the index
    */
   public synchronized void closeIndex() throws IndexException
   {
      try{
         // Performs the same merge as commit, but the RAM directory is not renewed. Inserting
         // afterwards needs openIndex.
         if (ramWriter != null)
         {
            ramWriter.close();
            
            Directory[] mergeDirs = {ramDir};
            writer = createLuceneIndexWriter(baseIndexDir+indexDir,false);
            try {
               writer.addIndexes(mergeDirs);
            } finally {
               writer.close();
            }
         }
         
      }
      catch (IOException e)
      {
         logger.error("Failed to merge active RamWriter with the persistent index.",e);
         throw new IndexException(e);
      }
        
   }
	
   /**
    * Destroy Lucene components 
    */
   @Override
   public void close()
   {
      // Only drops references; nothing is closed or merged. Call closeIndex first to keep
      // documents still in RAM.
      ramWriter = null;
      writer = null;
   }

   /**
    * Delete the index completely
    */
   @Override
   public synchronized void deleteIndex() throws IndexException
   {
      // Pending RAM documents are merged into the index first, then deleted along with its files.
      this.closeIndex();
    
      File dataDir = new File(baseIndexDir+indexDir);
      logger.info("Going to delete all files in: " + dataDir.getAbsolutePath());
      if (dataDir.exists())
      {
         // Only direct children are removed. If a child is a non-empty directory, the final delete
         // returns false and the directory remains.
         for (File f : dataDir.listFiles())
         {
            f.delete();
            logger.info("Deleted file: " + f.getAbsolutePath());
         }
         dataDir.delete();
         logger.info("Deleted directory: " + dataDir.getAbsolutePath());
      }
      
   }

   /**
    * This function marks for deletion the entries corresponding to the array of IDs. The marks are written to a deletion file.
    * @param documentIDs - An array of objectIDs of entries to be marked for deletion
    * @return The file with the IDs marked for deletion
    * @throws IndexException
    */
   @Override
   public File deleteDocuments(String[] documentIDs) throws IndexException
   {
      // Deletes locally, then records the IDs in a new deletion file that can later be fed to
      // mergeDeletionFile.
      File deletionFile = createDeletionFile();
      deleteDocuments(documentIDs, true, deletionFile);
      return deletionFile;
   }

   @Override
   public int deleteDocumentsLocally(String[] documentIDs) throws IndexException
   {
      return deleteDocuments(documentIDs, false, null);
   }
	
   /**
    * Deletes the entries with the given IDs from the filesystem and RAM indexes and optionally writes the IDs to a deletion file
    * @param documentIDs - The list of IDs to consider for deletion
    * @param deleteFromMainIndex - If true then the IDs are also written in the deletion file.
    * @param deletionFile - In case deleteFromMainIndex is true, this is the file with the marked IDs for deletion
    * @return the number of deleted Lucene documents
    * @throws IndexException
    */
   private int deleteDocuments(String[] documentIDs, boolean deleteFromMainIndex, File deletionFile) throws IndexException
   {
      try
      {				
         //open readers towards the existing filesystem and the RAM directories
         reader = IndexReader.open(baseIndexDir+indexDir);
         ramReader = IndexReader.open(ramDir);
				
         //initialise the set of newly marked members to be used for updating the deletion file
         HashSet<String> deletionSet = new HashSet<String>();

         int deletedDocs = 0;
				
         //Process all documentIDs for deletion in the RAM and disk indexes
         for (String documentID : documentIDs)
         {
            //create a Lucene Term with the objectID for deletion
            Term idTerm = new Term("objectid",documentID);
            if (reader != null)
            {
               //count are the number of Lucene documents affected
               deletedDocs += reader.deleteDocuments(idTerm);
            }
            if (ramReader != null)
            {
               //count are the number of Lucene documents affected
               deletedDocs += ramReader.deleteDocuments(idTerm);
            }
					
            //if the marks need to be written to the deletion file then insert the newly marked IDs to the set
            if (deleteFromMainIndex)
            {
               // The set drops duplicate IDs, so each is written once even if passed twice.
               deletionSet.add(documentID);
            }
         }
				
         //if the marks need to be written to the deletion file then update it with the set 
         if (deleteFromMainIndex)
         {
            addToDeletionFile(deletionFile,deletionSet);
         }
         //closing the readers writes their deletions and releases the index locks
         reader.close();
         ramReader.close();
         return deletedDocs;
			
      }
      catch(Exception e)
      {
         throw new IndexException();
      }
   }
	
   /**
    * Function used to mark IDs for deletion and write (append) them in the given deletion file.
    * If no IDList tag is found in the file, the creation tags are written at its start
    * @param delFile - The deletion file
    * @param deletionSet - ObjectIDs which are to be marked for deletion
    */
   private void addToDeletionFile(File delFile, Set<String> deletionSet) throws Exception
   {
      //if there's no data to write just return
      if (deletionSet.size() == 0)
      {
         return;
      };
		
      //start a Random Access File supporting reverse reading for file editing
      RandomAccessFile deletionFile = new RandomAccessFile(delFile, "rw");
		
      try {
         //starting from the end of the file, inspect each position for the final "</IDList>" or "<IDList/>" tag for appending the 
         //additional lines after it.
         long i = deletionFile.length() - 1;
         // Scans backwards byte by byte. readLine returns the text from offset i to the end of its
         // line, so a match means the tag is the last thing on that line.
         while(i >= 0)
         {
            deletionFile.seek(i);
            String line = deletionFile.readLine();
            logger.info(line);
            //if the last tag is an empty tag, replace it with an opening one
            if (line != null && line.equals("<IDList/>"))
            {
               deletionFile.seek(i);
               // Writes 8 bytes over the 9-byte "<IDList/>". The trailing '>' is then overwritten by
               // the first <id> element.
               deletionFile.writeBytes("<IDList>");
               break;
            }
            //if a new id is to be written after the last tag and the deletion file already has data, override the closing tag
            else if (line != null && line.equals("</IDList>")) 
            {
               // The IDs are written from here, over the old closing tag, which is appended again at
               // the end.
               deletionFile.seek(i);
               break;
            }
            i--;
         }
         //if no tag was found, write the creation tags
         if (i == -1)
         {
            // Reached only when no tag matched, for example on an empty file. Writing starts at
            // offset 0, over any existing bytes.
            deletionFile.seek(0);
            deletionFile.writeBytes("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><IDList>");
         }
		
         //append all IDs at the end
         for (String id : deletionSet)
         {
            // writeBytes keeps only the low 8 bits of each char, in line with the iso-8859-1
            // declaration. For example, <IDList/> plus {a} becomes <IDList><id>a</id></IDList>.
            deletionFile.writeBytes("<id>" + id + "</id>");
         }
		
         //write a closing tag
         deletionFile.writeBytes("</IDList>");
      } finally {
         deletionFile.close();
      }
		
   }

   @Override
   /**
    * Adds a rowset of information into the RAM directory while segregating and appropriately tokenizing
    * all the textual and numeric information of the FullIndexType
    * @param rowsetXML - the XML string containing the data to be added into the index
    * @return the number of rows inserted
    * @throws IndexException
    */

   public synchronized int insertRowSet(String rowsetXML)
   throws IndexException {

      // Rows added before a failure stay in the RAM index. The exception does not say how many
      // were added.
      try {

         //parses the XML into a generic item list for further processing
         XMLProfileParser XMLparser = new XMLProfileParser();
         XMLparser.readString(rowsetXML, null);
         XMLparser.setRootNode("ROWSET");
         int docCount = 0;

         //loop until all rows are exhausted
         while (XMLparser.setNextField()) {

            // Counts every row, including rows without sub-fields that are skipped below, so the
            // result can exceed the number of documents added.
            docCount++;
            //get the sub-item fields inside a row in an array form
            String [][] fieldData = XMLparser.getSubFields();
            if (fieldData == null) {
               continue;
            }

            Document doc = new Document();
            String docContents = "";

            // idxType must be set by createIndex or setIndexType. Otherwise a NullPointerException
            // is thrown, wrapped as IndexException.
            for (int i = 0; i < idxType.getNumberOfFields(); i++) {

               IndexField idxTypeField = idxType.getFields()[i];

               //mapping index field types of the generic event model to the indexfield model
               Field.Store store;
               Field.Index index;
               if (idxTypeField.store) {
                  store = Field.Store.YES;
               }
               else {
                  store = Field.Store.NO;
               }

               // index=false overrides tokenize, so such a field can at most be stored.
               if (idxTypeField.index) {
                  if (idxTypeField.tokenize) {
                     index = Field.Index.TOKENIZED;
                  }
                  else {
                     index = Field.Index.UN_TOKENIZED;
                  }
               }
               else {
                  index = Field.Index.NO;
               }

               String fieldContentSum = "";

               //Looks in the array of all fields provided by the ROWSET
               for (int ii=0; ii < fieldData[0].length; ii++) {

                  String baseName = fieldData[0][ii];
                  String fieldContents = fieldData[1][ii];


                  //if the field is an atomic value then add the whole item
                  if (idxTypeField.name.equals(baseName) && fieldContents != null) {

                     //if a field value isn't fullpayload add it to the document's contents
                     if (!baseName.equals("fullpayload")) {
                        // Only direct matches other than fullpayload reach _contents. Descendant
                        // values feed only the field itself.
                        docContents += " " + fieldContents;
                     }

                     // Each value is prefixed with a space, so values a and b give " a b".
                     fieldContentSum += " " + fieldContents;
                  }
                  //if the field is a descendant of the index field add its value to the field's contents
                  else if (isDescendant(baseName,idxTypeField) && fieldContents != null) {
                     fieldContentSum += " " + fieldContents;
                  }

               }

               //if there is data for the field tokenise the information
               if (!fieldContentSum.equals("")) {
                  Field field = new Field(idxTypeField.name, fieldContentSum, store, index);
                  doc.add(field);
                  logger.debug("added field in document: " + idxTypeField.name + ", " + fieldContentSum);
               }
            }

            //create a text-contents field for quick context searching without the metadata tokens
            Field contents = new Field("_contents", docContents, Field.Store.YES, Field.Index.TOKENIZED);
            doc.add(contents);
            logger.debug("added field in document: _contents, " + docContents);

            //calculate the count of individual words in the texts of the document and store it for later use
            TokenStream tokens = NoStopAnalyser.tokenStream("_contents", new java.io.StringReader(docContents));
            int wordCount = 0;
            while (tokens.next() != null) {
               wordCount++;
            }
            // Stored but not indexed, so it can be read back from a document but not searched.
            doc.add(new Field("_wordcount", wordCount+"", Field.Store.YES, Field.Index.NO));
            logger.debug("added field in document: " + "_wordcount" + ", " + wordCount);

            //Look for ObjectID to utilise later when marking for deletions
            for (int ii=0; ii < fieldData[0].length; ii++) {

               //save the object ID for every row
               if (fieldData[0][ii].equalsIgnoreCase("ObjectID") && fieldData[1][ii] != null) {
                  Field.Store store = Field.Store.YES;
                  // The ID is not tokenized, so a deletion Term matches it exactly as written.
                  Field.Index index = Field.Index.UN_TOKENIZED;
                  String data = fieldData[1][ii];
                  Field field = new Field(fieldData[0][ii].toLowerCase(), data ,store, index);
                  doc.add(field);
                  logger.debug("added field in document: " + fieldData[0][ii] + ", " + data);
               }

            }

            //add the new document to the end of the ram index
            if (ramWriter != null) {
               ramWriter.addDocument(doc);
               // Each document is flushed into the RAM directory right away instead of staying
               // buffered in the writer.
               ramWriter.flush();
            }
            else {
               // ramWriter is null only before openIndex or after close. In that case the first
               // row with sub-fields throws and no document is added.
               throw new IndexException("Index not open for insertion");
            }
         }
         return docCount;

      }
      catch (Exception e) {
         logger.error("Error while inserting rowset.",e);
         throw new IndexException(e);
      }
   }
	
   /**
    * Check if an item is child or descendant of a field
    * @param name - Name of the field to check for being a descendant of the IndexField
    * @param idxTypeField - Candidate parent or ancestor field
    * @return true if the idxTypeField is a parent or ancestor of the name field
    */
   private boolean isDescendant(String name,IndexField idxTypeField) {
	   
      //retrieve all of the field's children
      Iterator<IndexField> children = idxTypeField.childrenFields.iterator();

      //if there's a child or further descendant with the same name return true
      while (children.hasNext()) {
         // Searches the whole subtree depth first, comparing names case-insensitively.
         IndexField childField = children.next();
         if (childField.name.equalsIgnoreCase(name)) {
            return true;
         }
         else if (isDescendant(name,childField)) {
            return true;
         }
      }
      return false;
   }

}
