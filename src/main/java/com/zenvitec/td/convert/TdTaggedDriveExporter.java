/*
 * Exports a tagged-drive database into a folder of JSON files: a CONTEXT.json with product,
 * locale, timezone, export time and model version, then files for several tables.
 * exportTaggedDrive opens one DAO, passes it through each step in a fixed order, stops at the
 * first failure and closes the DAO at the end. Each table step reads the table's column names and
 * types, runs that table's query on a worker thread and waits for it, then streams the DAO's
 * results into JSON array files of at most 1000 records. Every step works on the DAO's shared
 * current query and transaction, so the steps must run one after another.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class TdTaggedDriveExporter {

	//	Singleton instance
	private static TdTaggedDriveExporter _singleton = new TdTaggedDriveExporter();
	public static TdTaggedDriveExporter getInstance(){return _singleton;}

	/**** Members ****/

	public TdTaggedDriveExporter(){
	}

	/**
	 * Returns true only if every step succeeded; a false step logs which step failed and skips the
	 * rest, so files from earlier steps stay in the folder.
	 */
	public boolean exportTaggedDrive(File dbFile, File exportFolder){
		boolean success = false;
		TdTaggedDriveDAO dao = new TdTaggedDriveDAO(dbFile.getPath());
		try {
			dao.openDB();

            // The context file is written first, so a database that cannot produce its model
            // version makes no table files at all.
            if (false == exportTaggedDriveExportContext(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTaggedDriveExportContext");
	            return false;
            }
			if (false == exportTaggedDrivemaster(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTaggedDrivemaster");
				return false;
			}
			if (false == exportFolderDef(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportFolderDef");
				return false;
			}
			if (false == exportFolderProperty(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportFolderProperty");
				return false;
			}
			if (false == exportTagDef(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTagDef");
				return false;
			}
			if (false == exportTagOrder(dao, exportFolder)) {
	            CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTagOrder");
				return false;
			}
            success = true;
		} catch(Exception ex){
			CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : " + dbFile.getPath() + " : " + ex.getMessage());
			success = false;
		} finally {
			// Runs on the early false returns as well as on success and on exceptions, so the
			// database is closed on every path.
			if(dao!=null) dao.closeDBQuietly();
		}
		return success;
	}

    /**
     * Builds the same context map from a database file with its own short-lived DAO; returns null
     * on any failure instead of throwing.
     */
    public Map<String, Object> createExportContext(File dbFile) {
        Map<String, Object> exportContext = null;
        TdTaggedDriveDAO dao = new TdTaggedDriveDAO(dbFile.getPath());
        try{
            dao.openDB();
            exportContext = createExportContext(dao);
        } catch(Exception anyEx){
            CmLog.error("[MMJTdTaggedDriveExporter] :: ERROR createExportContext: UnexpectedError : " + anyEx.getMessage());
            exportContext = null;
        }finally{
            dao.closeDBQuietly();
        }
        return exportContext;
    }

	private static boolean isNumberType(String type) {
		// Any type other than TEXT or BLOB counts as numeric; writeRecord tests isIntegerType
		// first, so this branch only receives the remaining numeric types, such as REAL.
		return (type.equals("TEXT") || type.equals("BLOB")) ? false : true;
	}

	private static boolean isIntegerType(String type) {
		return (type.equals("INTEGER") || type.equals("BOOLEAN")) ? true : false;
	}

	/**
	 * Runs the table-info query in its own transaction and rolls it back, since it only reads;
	 * each returned row should carry the "name" and "type" keys that writeRecord looks up.
	 */
	private List<Map<String, String>> getTableInfo(TdTaggedDriveDAO dao, String tableName) {
        dao.beginTransaction();
        dao.searchTableInfo(tableName);
    
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        while (dao.hasMoreNext()) {
            Map<String, String> result = dao.next();
            // Each row is copied into a fresh HashMap, so the list keeps its own maps whatever
            // object next() hands back.
            HashMap<String, String> copy = new HashMap<String, String>(result);
            ret.add(copy);
        }

        TdUtils.rollbackQuietly(dao);

		return ret;
	}

	/**
	 * The file name comes from the base name plus the file index, and any existing file with that
	 * name is removed first.
	 */
	private File newWriteStorageFile(File exportFolder, String baseFileName, int count) {
		String fileName = TdUtils.createExportFileName(baseFileName, count, "json");
		File file =  CmUtils.safeCreateFile(exportFolder, fileName, CmUtils.CreationOption.REMOVE_EXISTING);
        return file;
	}

	/**
	 * Streams the DAO's current results into numbered files that each hold one JSON array of up to
	 * 1000 records. With 2500 rows, files 0, 1 and 2 get 1000, 1000 and 500 records. With no rows,
	 * no file is created.
	 */
	private void exportRecordToJson(
            TdTaggedDriveDAO dao,
            File exportFolder,
	        List<Map<String, String>> colInfoList,
	        String baseFileName
	        ) throws IOException {

		int fileCount = 0;
        int recordCount = 0;
		FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter writer = null;

		while (dao.hasMoreNext()) {
			// A file is opened lazily when a record arrives, so exactly 1000 rows produce one file
			// and no trailing empty one.
			if (writer == null) {
				File exportFile = newWriteStorageFile(exportFolder, baseFileName, fileCount);
				fileOutputStream = new FileOutputStream(exportFile, false);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF8");
				writer = new BufferedWriter(outputStreamWriter);

                writer.write("[");
				writer.newLine();
				writer.flush();
			}
            // 2個目以降はカンマを書き込む
			if (0 < recordCount) {
	            writer.write(",");
	            writer.flush();
            }
            
		    // Record読み込みとWrite
            Map<String, String> record = dao.next();
            try {
                writeRecord(record, colInfoList, writer);
            } catch (IOException | RuntimeException e) {
                // A record that fails to convert fails the table; the open file is closed first.
                writer.close();
                throw e;
            }

            // 試験し終わった時には必ずRecordが1つは存在するのでここでカウント！
            ++recordCount;
            
            // Closing the array and all three streams here before the next record opens file
            // fileCount+1.
            if (1000 <= recordCount) {
				writer.write("]");
				writer.flush();
				writer.close();
                outputStreamWriter.close();
				fileOutputStream.close();
				
				writer = null;
                outputStreamWriter = null;
				fileOutputStream = null;
				
				fileCount++;
                recordCount = 0;
			}
		}

		// Closes the last, partly filled file; writer is null here when the row count was an exact
		// multiple of 1000.
		if (writer != null) {
            writer.write("]");
			writer.flush();
			writer.close();
            outputStreamWriter.close();
            fileOutputStream.close();
		}
	}
    
    /**
     * Builds one JSON object keyed by column name. A column missing from the row maps to null.
     * INTEGER and BOOLEAN values become int, other non-TEXT/BLOB types become double, and the rest
     * stay strings. A value that does not parse, such as "abc" in an INTEGER column, throws
     * NumberFormatException and fails the whole table.
     */
    private void writeRecord(Map<String, String> record, List<Map<String, String>> colInfoList, BufferedWriter writer) throws IOException {
        HashMap<String, Object> recDic = new HashMap<String, Object>();
        for (Map<String, String> column : colInfoList) {
            String key = column.get("name");
            String type = column.get("type");

            if (false == record.containsKey(key)) {
                recDic.put(key, null);
                continue;
            }

            if (isIntegerType(type)) {
                String valueStr = record.get(key);
                int value = Integer.parseInt(valueStr);
                recDic.put(key, value);
                continue;
            }

            if (isNumberType(type)) {
                String valueStr = record.get(key);
                double value = Double.parseDouble(valueStr);
                recDic.put(key, value);
                continue;
            }

            String value = record.get(key);
            recDic.put(key, value);
        }
        
	    writer.write((new JSONObject(recDic)).toString());
        writer.newLine();
        writer.flush();
    }

	/**
	 * Runs the query inside a transaction that is always rolled back, because the export only
	 * reads.
	 */
	private boolean exportTable(TdTaggedDriveDAO dao, File exportFolder, String tableName, String jsonFileName,
			Callable<Void> callable) {
		boolean success = true;
		try {
		    List<Map<String, String>> colInfoList = getTableInfo(dao, tableName);
	        dao.beginTransaction();

			// A one-thread executor runs the query; shutdown lets that thread end once the task is
			// done, and future.get() blocks until the query has run, so the DAO has results before
			// they are read.
			ExecutorService executorService = Executors.newFixedThreadPool(1);
			Future<Void> future = executorService.submit(callable);
			executorService.shutdown();
			// An exception thrown by the query comes back here wrapped in ExecutionException and
			// is handled by the catch below.
			future.get();

			exportRecordToJson(dao, exportFolder, colInfoList, jsonFileName);

            dao.rollback();

        } catch (Exception anyEx) {
            TdUtils.rollbackQuietly(dao);
			CmLog.error("[TdTaggedDriveExporter] :: ERROR ExoprtTable[" + tableName + "]: " + anyEx.getMessage());
            success = false;
		}
		return success;
	}

	private boolean exportFolderDef(TdTaggedDriveDAO dao, File exportFolder)  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchFolderAll();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "M_FOLDERDEF", "FOLDERDEF", callable);
	}
	
	private boolean exportFolderProperty(TdTaggedDriveDAO dao, File exportFolder) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchFolderPropertyAll();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "M_FOLDERPROPERTY", "FOLDERPROPERTY", callable);
	}
	
	private boolean exportTagDef(TdTaggedDriveDAO dao, File exportFolder) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTagInfoAll();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "M_TAGDEF", "TAGDEF", callable);
	}
	
	private boolean exportTagOrder(TdTaggedDriveDAO dao, File exportFolder) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTagOrder();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "M_TAGORDER", "TAGORDER", callable);
	}

    /**
     * Collects the export metadata and reads the model version from the tagged-drive master entry
     * for key 0.
     */
    private Map<String, Object> createExportContext(TdTaggedDriveDAO dao) throws Exception {
        // プロダクト名
        // プロダクトバージョン
        // 言語
        // ＧＭＴ差分
        // ログ取得日時
        // データベースモデルバージョン
        HashMap<String, Object> exportContext = new HashMap<String, Object>();
        exportContext.put("productName", "Android-Draw-G-Kigyo");
        exportContext.put("productVersion", ModelInfo.getProductVersionToMinor());
        exportContext.put("lang", NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale()));
        // Uses the raw offset in whole hours with integer division: a +9 hour zone gives
        // "(UTC+9)", and a +5:30 zone gives 19800000 / 3600000 = 5, which is "(UTC+5)".
        exportContext.put("timezone", "(UTC+" + String.valueOf(TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000)) + ")");
        exportContext.put("exportDate", DmUtils.nowDateAsNumber());
        
        try {
            dao.beginTransaction();
            dao.searchFolderAll();
    
            Map<String, String> data = dao.getTaggedDriveMaster(0);
            if (null != data && data.containsKey("VALUE")) {
                String modelVersionStr = data.get("VALUE");
                // A VALUE that is not an integer throws here; the catch rolls back and rethrows,
                // so the whole export fails.
                exportContext.put("tdModelVersion", Integer.parseInt(modelVersionStr));
            } else {
                // A missing master row or VALUE key gives a null version instead of an error.
                exportContext.put("tdModelVersion", null);
            }
    
            TdUtils.rollbackQuietly(dao);
        } catch (Exception ex) {
            TdUtils.rollbackQuietly(dao);
            CmLog.error("[TdTaggedDriveExporter] :: ERROR CreateExportContex: SQLException"); // no use ex
            throw ex;
        }

        return exportContext;
    }

	/**
	 * Writes the context map as CONTEXT.json, replacing any existing file; any exception returns
	 * false without logging here, and the caller logs the failed step.
	 */
	private boolean exportTaggedDriveExportContext(TdTaggedDriveDAO dao, File exportFolder) {
        boolean success = false;
        try {
            Map<String, Object> exportContext = createExportContext(dao);
    
             // JSONシリアライズ
            HashMap<String, Object> dict = new HashMap<String, Object>(exportContext);
            JSONObject exportContextJson = CmJson.createJsonFromMap(dict);
            String exportContextStr = exportContextJson.toString();
            CmUtils.writeStringToFile(CmUtils.safeCreateFile(exportFolder, "CONTEXT.json", CmUtils.CreationOption.REMOVE_EXISTING), exportContextStr, false);
            success = true;
        } catch(Exception ignoreEX){
            // no error.
        }
		return success;
    }

	/**
	 * Exports the master table into TD_MASTER files; it runs second, after the context file.
	 */
	private boolean exportTaggedDrivemaster(TdTaggedDriveDAO dao, File exportFolder) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTaggedDriveMasterAll();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "M_TAGGEDDRIVE_MASTER", "TD_MASTER", callable);
	}
	
	/**
	 * Exports the tag-to-document table into TAG2DOC files, following the same pattern as the
	 * other table exports.
	 */
	private boolean exportTagToDocumen(TdTaggedDriveDAO dao, File exportFolder) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchDocumentTagAll();
				return null;
			}
		};
		return exportTable(dao, exportFolder, "T_TAG2DOC", "TAG2DOC", callable);
	}
}
