/*
 * Keeps a store of pending upload jobs, held either in one XML file under a CloudComplaintsData
 * root or, when Constants.XML is false, in the AppsJobs table through Database. Most public
 * methods take a JSONObject and lock on the class object. They then either load the file with
 * initDocument, find or change MultiUpload elements with XPath and write the whole tree back with
 * close, or make the matching Database call. initDocument also keeps a backup copy of the last
 * file that parsed, and falls back to it, or to an empty tree, when the file is unreadable. Reads
 * turn each job, element or row, into a DataInventoryModel through one of the getDIM overloads;
 * getInventoryModels then drops jobs engaged too recently and, in the database branch, jobs whose
 * fKey has no submitted pKey.
 */
package com.brisaria.kelloggs.app;

import android.database.DatabaseUtils;
import android.os.Environment;

import com.brisaria.kelloggs.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Each instance is bound to one file path, but the public methods lock on DataInventoryXML.class,
 * so all instances in a process take turns over the same store.
 */
public class DataInventoryXML {
	/**
	 * Root element of doc, set by initDocument to either the parsed document element or a newly
	 * made CloudComplaintsData element.
	 */
	Element root;
	Logger log = LoggerFactory.getLogger(DataInventoryXML.class);
	/**
	 * Path of the XML file read by initDocument and overwritten by close; set once by a
	 * constructor.
	 */
	String name = null;
	/**
	 * Tree loaded by the latest initDocument call; every method that touches XML reads or changes
	 * this field, so it only has meaning after a load.
	 */
	private Document doc;
	/**
	 * Backup path that initDocument copies the main file to and restores from; the
	 * Android/data/<package>/<folder> part is added only when Constants.Files_Folder_Name is
	 * non-null, otherwise the file sits directly under external storage.
	 */
	String copyFileName = Environment.getExternalStorageDirectory().getPath()
			+ (Constants.Files_Folder_Name != null ? "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name : "")
			+ "/" + Constants.APPJOBS_COPY_FILE;

	/**
	 * One job as string fields, filled by getDIM; fields absent from the source stay null, except
	 * isMultiUpload, which then keeps "yes".
	 */
	public static class DataInventoryModel {
		private String reqid;
		private String data;
		private String date;
		private String targetUrl;
		private String dataParam;
		private String status;
		private String attempts;
		private String imageURIAttribute;
		private String uploadChoice;
		private String isMultiUpload = "yes";
		private String dateToCheck;
		private String dateInMilli;
		private String reason;
		private String categoryName;
		private String blopUpload;
		private String blopUploadUrls;
		private String isEngaged;
		private String engagedTime;
		private String logCategory;
		/**
		 * pKey names this job and fKey names a job it depends on; in the database branch
		 * getInventoryModels holds a job back until a submitted job has a pKey equal to its fKey,
		 * and "N/A" in fKey means no dependency.
		 */
		private String pKey,fKey;
		public String getIsMultiUpload() {
			return isMultiUpload;
		}

		public void setIsMultiUpload(String isMultiUpload) {
			this.isMultiUpload = isMultiUpload;
		}

		public String getLogCategory() {
			return logCategory;
		}

		public void setLogCategory(String logCategory) {
			this.logCategory = logCategory;
		}

		public String getImageURIAttribute() {
			return imageURIAttribute;
		}

		public void setImageURIAttribute(String imageURIAttribute) {
			this.imageURIAttribute = imageURIAttribute;
		}

		public String getReqid() {
			return reqid;
		}

		public void setReqid(String reqid) {
			this.reqid = reqid;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTargetUrl() {
			return targetUrl;
		}

		public void setTargetUrl(String targetUrl) {
			this.targetUrl = targetUrl;
		}

		public String getDataParam() {
			return dataParam;
		}

		public void setDataParam(String dataParam) {
			this.dataParam = dataParam;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getAttempts() {
			return attempts;
		}

		public void setAttempts(String attempts) {
			this.attempts = attempts;
		}

		public String getDateToCheck() {
			return dateToCheck;
		}

		public void setDateToCheck(String dateToCheck) {
			this.dateToCheck = dateToCheck;
		}

		public String getUploadChoice() {
			return uploadChoice;
		}

		public void setUploadChoice(String uploadChoice) {
			this.uploadChoice = uploadChoice;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String getDateInMilli() {
			return dateInMilli;
		}

		public void setDateInMilli(String dateInMilli) {
			this.dateInMilli = dateInMilli;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}

		public String getBlopUpload() {
			return blopUpload;
		}

		public void setBlopUpload(String blopUpload) {
			this.blopUpload = blopUpload;
		}

		public String getBlopUploadUrls() {
			return blopUploadUrls;
		}

		public void setBlopUploadUrls(String blopUploadUrls) {
			this.blopUploadUrls = blopUploadUrls;
		}

		public String getIsEngaged() {
			return isEngaged;
		}

		public void setIsEngaged(String isEngaged) {
			this.isEngaged = isEngaged;
		}

		public String getEngagedTime() {
			return engagedTime;
		}

		public void setEngagedTime(String engagedTime) {
			this.engagedTime = engagedTime;
		}
		public String getPKey() {
			return pKey;
		}

		public void setPKey(String pKey) {
			this.pKey = pKey;
		}
		public String getFKey() {
			return fKey;
		}

		public void setFKey(String fKey) {
			this.fKey = fKey;
		}
	}

	/**
	 * Loads name into doc and root, making an empty tree when the file is missing; nothing is
	 * written here, so a new tree reaches disk only through close. With createCopy true, which the
	 * writing methods pass, a file that parses is copied to copyFileName, so the backup holds the
	 * last file that parsed and was copied. Any exception while parsing or copying leads to
	 * recovery: the file is copied to a Dump_ file, then either replaced by the backup and parsed
	 * again or, with no backup, deleted and started anew. A backup that also fails to parse throws
	 * out of this method.
	 */
	private Document initDocument(boolean createCopy)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder;
		docBuilder = documentBuilderFactory.newDocumentBuilder();

		File f = new File(name);
		// A name with no parent folder makes getParentFile return null; the exception from mkdirs
		// is printed and the new tree is still made.
		if (!isFileExists(name)) {
			try {
				File file = f.getParentFile();
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			doc = docBuilder.newDocument();
			root = doc.createElement("CloudComplaintsData");
			doc.appendChild(root);
		} else {
			try {
				doc = docBuilder.parse(f);
				// The copy is taken only after the parse succeeds, so a corrupt main file never
				// overwrites the backup.
				if (createCopy) {
					File sourceFile = new File(name);
					File desFile = new File(copyFileName);
					if (!isFileExists(copyFileName)) {
						try {
							File file = desFile.getParentFile();
							file.mkdirs();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					makeFileCopy(sourceFile, desFile);
				}
				root = doc.getDocumentElement();
			} catch (Exception e) {
				log.error("Main file is currupted!!");
				// The dump name ends in the current epoch milliseconds, so each failure keeps its
				// own copy of the unreadable file.
				String dm = Environment.getExternalStorageDirectory().getPath()
						+ "/" + "Dump_" + new Date().getTime();

				if (Constants.Files_Folder_Name != null)
					dm = Environment.getExternalStorageDirectory().getPath()
							+ "/" + "Android/data/"
							+ Constants.PACKAGE_NAME + "/"
							+ Constants.Files_Folder_Name + "/" + "Dump_"
							+ new Date().getTime();
				File dump = new File(dm);

				if (!isFileExists(dm)) {
					try {
						File file = dump.getParentFile();
						file.mkdirs();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// The dump is written before the main file is replaced or deleted below, so the
				// unreadable content is kept.
				makeFileCopy(f, dump);
				File desFile = new File(copyFileName);

				// With no backup to restore from, the broken file is deleted and an empty tree
				// takes its place in memory.
				if (!isFileExists(copyFileName)) {
					try {
						File file = desFile.getParentFile();
						file.mkdirs();
						if ((f != null) && f.exists()) {
							f.delete();
							File file1 = new File(name);
							if (!isFileExists(name)) {
								try {
									File file2 = file1.getParentFile();
									file2.mkdirs();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}

							doc = docBuilder.newDocument();
							root = doc.createElement("CloudComplaintsData");
							doc.appendChild(root);

						}
					} catch (Exception e1) {

						e1.printStackTrace();
					}
				} else {
					// The backup is copied over the main file; makeFileCopy returns its
					// destination, which is then parsed in place of the broken file.
					f = makeFileCopy(desFile, f);
					doc = docBuilder.parse(f);
				}

			}
		}

		return doc;
	}

	/**
	 * Copies sourceFile into desFile in 32 KB chunks, replacing any existing content, and returns
	 * desFile so callers can use it directly. An IOException is only printed, so a failed or
	 * partial copy still returns desFile.
	 */
	private File makeFileCopy(File sourceFile, File desFile) {
		// copy file conents (path: /sourcefilepath/abc.txt to
		// /desinationfilepath/abc.txt)
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		try {
			inStream = new BufferedInputStream(new FileInputStream(sourceFile));
			outStream = new BufferedOutputStream(new FileOutputStream(desFile));
			byte[] buffer = new byte[32768];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null)
					inStream.close();
				if (outStream != null) {
					outStream.flush();
					outStream.close();
					System.out.println("File is copied successful!");
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return desFile;
	}



	/**
	 * Adds one job or edits an existing one, in the XML file or in AppsJobs. Required keys are
	 * details, targetUrl, postParametrName, imageURIAttribute, date, isEditalbeNode, currDate,
	 * upChoice, nodeID, userName, categoryName, logCategory, pKey and fKey; a missing one throws
	 * JSONException before anything is loaded or written. isEditalbeNode false appends with
	 * isMultiUpload "yes"; true with nodeID "null" appends with "no"; true with any other nodeID
	 * edits the job whose reqid equals nodeID.
	 */
	public void serializeData(JSONObject json) throws Exception {
		// Locks on the Class object rather than on this, so writers in different instances cannot
		// interleave their load and write of the same file.
		synchronized (getClass()) {

			if (Constants.XML) {
				String details, imageURIAttribute, postParametrName, status = "Pending", reqId = null, upChoice, targetUrl, date, currDate, userName;
				String reason = "N/A";
				String blopUpload = "false";
				String categoryName;
				String blopUploadUrls = "N/A";
				String isEngged = "N";
				String engagedTime = "N/A";
				boolean isEditalbeNode;

				String logCategory, pKey, fKey;
				String nodeID;
				details = json.get("details").toString();
				// Unless Constants.REQIDIGNORE, the id is the first key of objects[0].data inside
				// details; for example {"objects":[{"data":{"42":{}}}]} gives reqId "42". details
				// must then have that shape or a JSONException is thrown.
				if (!Constants.REQIDIGNORE) {
					JSONObject obj = new JSONObject(details);
					JSONArray arr = obj.getJSONArray("objects");
					JSONObject dataObj = arr.getJSONObject(0);
					reqId = dataObj.getJSONObject("data").names().getString(0);
				}

				targetUrl = json.get("targetUrl").toString();
				postParametrName = json.get("postParametrName").toString();
				imageURIAttribute = json.get("imageURIAttribute").toString();
				date = json.get("date").toString();
				isEditalbeNode = json.getBoolean("isEditalbeNode");
				currDate = json.get("currDate").toString();
				upChoice = json.get("upChoice").toString();
				nodeID = json.get("nodeID").toString();
				userName = json.get("userName").toString();
				categoryName = json.get("categoryName").toString();
				logCategory = json.get("logCategory").toString();
				pKey = json.get("pKey").toString();
				fKey = json.get("fKey").toString();

				// These optional keys override the defaults set above; postReqID wins over the id
				// taken from details.
				if (json.has("postReqID")) {
					reqId = json.getString("postReqID");
				}

				if (json.has("postStatus")) {
					status = json.getString("postStatus");
				}

				if (json.has("postReason")) {
					reason = json.getString("postReason");
				}

				if (json.has("postBlobUpload")) {
					blopUpload = json.get("postBlobUpload").toString();
				}

				if (json.has("postBlobUploadURL")) {
					blopUploadUrls = json.get("postBlobUploadURL").toString();
				}

				if (json.has("engageStatus")) {
					isEngged = json.get("engageStatus").toString();
				}

				if (json.has("engagedAt")) {
					engagedTime = json.get("engagedAt").toString();
				}

				// Loads the file and refreshes the backup before the tree is changed; close at the
				// end writes it.
				initDocument(true);
				if (isEditalbeNode) {
					// nodeID is the text of the value, so a JSON null arrives as the string "null"
					// and means a new job.
					if ((nodeID == null) || nodeID.equals("null")) {
						Element prod = doc.createElement("MultiUpload");
						root.appendChild(prod);

						if (reqId != null) {
							createElement(prod, "reqid", reqId);
						} else {
							// With no id from details or postReqID, the current epoch milliseconds
							// become the reqid.
							createElement(prod, "reqid",
									System.currentTimeMillis() + "");
						}

						createElement(prod, "data", details);
						createElement(prod, "imageURIAttribute",
								imageURIAttribute);
						createElement(prod, "date", date);
						createElement(prod, "targetUrl", targetUrl);
						createElement(prod, "dataParam", postParametrName);
						createElement(prod, "dateToCheck", currDate);
						createElement(prod, "categoryName", categoryName);
						createElement(prod, "uploadChoice", upChoice);
						createElement(prod, "status", status);
						createElement(prod, "isMultiUpload", "no");
						createElement(prod, "attempts", "0");
						createElement(prod, "userName", userName);
						createElement(prod, "reason", reason);
						createElement(prod, "dateInMilli",
								new Date().getTime() + "");
						createElement(prod, "blopUpload", blopUpload);
						createElement(prod, "blopUploadUrls", blopUploadUrls);
						createElement(prod, "logCategory", logCategory);
						createElement(prod, "isEngaged", isEngged);
						createElement(prod, "engagedAt", engagedTime);
						createElement(prod, "pKey", pKey);
						createElement(prod, "fKey", fKey);

					} else {

						// $id is bound through xPathFor, so the id is compared as a string with no
						// quoting in the expression; with duplicate ids, a NODE result is the
						// first match in document order.
						String Expr1 = "/CloudComplaintsData/MultiUpload[reqid=$id]";
						XPath xPath1 = xPathFor(nodeID, null);

						Node node = (Node) xPath1.compile(Expr1).evaluate(doc,
								XPathConstants.NODE);

						// evaluate returns null when no node has this reqid, for example a job
						// already deleted; nothing is changed then.
						if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
							// Only the fields below are rewritten; targetUrl, dateToCheck,
							// categoryName, userName, attempts, isMultiUpload and dateInMilli keep
							// their stored values. Names match ignoring case, and whitespace text
							// nodes left by indented output fall through every branch.
							NodeList nl = node.getChildNodes();
							for (int j = 0; j < nl.getLength(); j++) {
								Node n2 = nl.item(j);

								if ("data".equalsIgnoreCase(n2.getNodeName())) {
									// item(0) is the field's text node; each field element is
									// expected to hold one.
									n2.getChildNodes().item(0)
											.setNodeValue(details);
								} else if ("imageURIAttribute"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(imageURIAttribute);
								} else if ("date".equalsIgnoreCase(n2
										.getNodeName())) {
									n2.getChildNodes().item(0).setNodeValue(
											date);
								} else if ("dataParam".equalsIgnoreCase(n2
										.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(postParametrName);
								} else if ("uploadChoice"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(upChoice);
								} else if ("status".equalsIgnoreCase(n2
										.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(status);
								} else if ("reason".equalsIgnoreCase(n2
										.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(reason);
								} else if ("blopUpload"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(blopUpload);
								} else if ("blopUploadUrls"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(blopUploadUrls);
								} else if ("logCategory"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(logCategory);
								} else if ("isEngaged"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(isEngged);
								} else if ("engagedAt"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(engagedTime);
								} else if ("pKey"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(pKey);
								} else if ("fKey"
										.equalsIgnoreCase(n2.getNodeName())) {
									n2.getChildNodes().item(0)
											.setNodeValue(fKey);
								} 
							}
						}

					}
				} else {
					Element prod = doc.createElement("MultiUpload");
					root.appendChild(prod);

					if (reqId != null) {
						createElement(prod, "reqid", reqId);
					} else {
						createElement(prod, "reqid",
								System.currentTimeMillis() + "");
					}

					createElement(prod, "data", details);
					createElement(prod, "imageURIAttribute", imageURIAttribute);
					createElement(prod, "date", date);
					createElement(prod, "targetUrl", targetUrl);
					createElement(prod, "dataParam", postParametrName);
					createElement(prod, "dateToCheck", currDate);
					createElement(prod, "uploadChoice", upChoice);
					createElement(prod, "categoryName", categoryName);
					createElement(prod, "status", status);
					createElement(prod, "isMultiUpload", "yes");
					createElement(prod, "attempts", "0");
					createElement(prod, "userName", userName);
					createElement(prod, "reason", reason);
					createElement(prod, "dateInMilli", new Date().getTime() + "");
					createElement(prod, "blopUpload", blopUpload);
					createElement(prod, "blopUploadUrls", blopUploadUrls);
					createElement(prod, "logCategory", logCategory);
					createElement(prod, "isEngaged", isEngged);
					createElement(prod, "engagedAt", engagedTime);
					createElement(prod, "pKey", pKey);
					createElement(prod, "fKey", fKey);
				}
				// Writes the whole tree back over name.
				close();
			} else {
				// Same inputs and defaults as the XML branch, stored as AppsJobs rows whose id
				// column is reqId.
				String details, imageURIAttribute, postParametrName, status = "Pending", reqId = null, upChoice, targetUrl, date, currDate, userName;
				String reason = "N/A";
				String blopUpload = "false";
				String categoryName;
				String blopUploadUrls = "N/A";
				String isEngged = "N";
				String engagedTime = "N/A";
				boolean isEditalbeNode;

				String logCategory, pKey, fKey;
				String nodeID;
				details = json.get("details").toString();
				if (!Constants.REQIDIGNORE) {
					JSONObject obj = new JSONObject(details);
					JSONArray arr = obj.getJSONArray("objects");
					JSONObject dataObj = arr.getJSONObject(0);
					reqId = dataObj.getJSONObject("data").names().getString(0);
				}

				targetUrl = json.get("targetUrl").toString();
				postParametrName = json.get("postParametrName").toString();
				imageURIAttribute = json.get("imageURIAttribute").toString();
				date = json.get("date").toString();
				isEditalbeNode = json.getBoolean("isEditalbeNode");
				currDate = json.get("currDate").toString();
				upChoice = json.get("upChoice").toString();
				nodeID = json.get("nodeID").toString();
				userName = json.get("userName").toString();
				categoryName = json.get("categoryName").toString();
				logCategory = json.get("logCategory").toString();
				pKey = json.get("pKey").toString();
				fKey = json.get("fKey").toString();

				if (json.has("postReqID")) {
					reqId = json.getString("postReqID");
				}

				if (json.has("postStatus")) {
					status = json.getString("postStatus");
				}

				if (json.has("postReason")) {
					reason = json.getString("postReason");
				}

				if (json.has("postBlobUpload")) {
					blopUpload = json.get("postBlobUpload").toString();
				}

				if (json.has("postBlobUploadURL")) {
					blopUploadUrls = json.get("postBlobUploadURL").toString();
				}

				if (json.has("engageStatus")) {
					isEngged = json.get("engageStatus").toString();
				}

				if (json.has("engagedAt")) {
					engagedTime = json.get("engagedAt").toString();
				}
				if (isEditalbeNode) {
					if ((nodeID == null) || nodeID.equals("null")) {
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						if (reqId != null) {
							obj.put("reqId", reqId);
						} else {
							obj.put("reqId", "" + System.currentTimeMillis());
						}
						obj.put("data", details);
						obj.put("imageURIAttribute", imageURIAttribute);
						obj.put("date", date);
						obj.put("targetUrl", targetUrl);
						obj.put("dataParam", postParametrName);
						obj.put("dateToCheck", currDate);
						obj.put("categoryName", categoryName);
						obj.put("uploadChoice", upChoice);
						obj.put("status", status);
						obj.put("isMultiUpload", "no");
						obj.put("attempts", "0");
						obj.put("userName", userName);
						obj.put("reason", reason);
						obj.put("dateInMilli", new Date().getTime() + "");
						obj.put("blopUpload", blopUpload);
						obj.put("blopUploadUrls", blopUploadUrls);
						obj.put("logCategory", logCategory);
						obj.put("isEngaged", isEngged);
						obj.put("engagedAt", engagedTime);
						obj.put("pKey", pKey);
						obj.put("fKey", fKey);
						array.put(obj);

						// insert receives an array holding the single new row.
						Database.insert("AppsJobs", array);
					} else {
						// Updates the same subset of columns as the XML edit, on the row whose
						// reqId equals nodeID.
						JSONObject json1 = new JSONObject();
						json1.put("data", details);
						json1.put("imageURIAttribute", imageURIAttribute);
						json1.put("date", date);
						json1.put("dataParam", postParametrName);
						json1.put("uploadChoice", upChoice);
						json1.put("status", status);
						json1.put("reason", reason);
						json1.put("blopUpload", blopUpload);
						json1.put("blopUploadUrls", blopUploadUrls);
						json1.put("logCategory", logCategory);
						json1.put("isEngaged", isEngged);
						json1.put("engagedAt", engagedTime);
						json1.put("pKey", pKey);
						json1.put("fKey", fKey);
						Database.update("AppsJobs", json1, "reqId",
								nodeID);
					}
				} else {
					JSONObject obj = new JSONObject();
					JSONArray array = new JSONArray();
					if (reqId != null) {
						obj.put("reqId", reqId);
					} else {
						obj.put("reqId", "" + System.currentTimeMillis());
					}
					obj.put("data", details);
					obj.put("imageURIAttribute", imageURIAttribute);
					obj.put("date", date);
					obj.put("targetUrl", targetUrl);
					obj.put("dataParam", postParametrName);
					obj.put("dateToCheck", currDate);
					obj.put("categoryName", categoryName);
					obj.put("uploadChoice", upChoice);
					obj.put("status", status);
					obj.put("isMultiUpload", "yes");
					obj.put("attempts", "0");
					obj.put("userName", userName);
					obj.put("reason", reason);
					obj.put("dateInMilli", new Date().getTime() + "");
					obj.put("blopUpload", blopUpload);
					obj.put("blopUploadUrls", blopUploadUrls);
					obj.put("logCategory", logCategory);
					obj.put("isEngaged", isEngged);
					obj.put("engagedAt", engagedTime);
					obj.put("pKey", pKey);
					obj.put("fKey", fKey);
					array.put(obj);

					Database.insert("AppsJobs", array);
				}
			}
		}
	}

	/**
	 * Appends <NodeName>NodeValue</NodeName> under prod, with doc as the owner, so prod must
	 * belong to doc.
	 */
	private void createElement(Element prod, String NodeName, String NodeValue) {
		Element child1 = doc.createElement(NodeName);
		prod.appendChild(child1);
		Text name = doc.createTextNode(NodeValue);
		child1.appendChild(name);
	}

	/**
	 * Writes the whole document back over the file "name", with indentation. A
	 * TransformerException is printed and thrown, so callers know the write failed.
	 */
	private void close() throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source;
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(name));
		source = new DOMSource(doc);
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The default file name is the current time plus ".xml", for example 20240105213015.xml, with
	 * the hour on a 24-hour clock.
	 */
	public DataInventoryXML() {
		// The quotes make ".xml" literal text; the path is relative, so it resolves against the
		// process working directory.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss'.xml'");
		Date now = new Date();
		name = sdfDate.format(now);
	}

	/**
	 * name is used as given for both reading and writing.
	 */
	public DataInventoryXML(String name) {
		this.name = name;
	}

	private boolean isFileExists(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Returns an XPath that binds $id to id and $attribute to attribute; any other variable
	 * resolves to null. Passing null for attribute is fine when the expression does not use it.
	 */
	private XPath xPathFor(final String id, final String attribute) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				if ("id".equals(variableName.getLocalPart()))
					return id;
				if ("attribute".equals(variableName.getLocalPart()))
					return attribute;
				return null;
			}
		});
		return xPath;
	}

	/**
	 * Reads the pending jobs from a fixed path and hands the first to
	 * ServerUtilities.processDataInventoryModel; an empty list makes get(0) throw, which is
	 * printed.
	 */
	public static void main(String[] args) {
		DataInventoryXML dataInventoryXML = new DataInventoryXML(
				"E:/history1s.xml");

		try {
			List<DataInventoryModel> list = dataInventoryXML
					.getInventoryModels();
			DataInventoryModel dim = list.get(0);
			ServerUtilities.processDataInventoryModel(dim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the status of the job with the given reqID. On the XML path a reqID with no matching
	 * job makes the lookup return null, and the print below throws NullPointerException before
	 * anything is written. The database path removes methodName and reqID from the caller's json
	 * and sends the remaining keys as columns, so any other keys are updated too. Returns true
	 * whenever no exception is thrown.
	 */
	public boolean updateStatusByID(JSONObject json) throws Exception {
		String id = json.get("reqID").toString();
		String status = json.get("status").toString();
		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String Expr = "/CloudComplaintsData/MultiUpload[reqid=$id]/status";
				XPath xPath = xPathFor(id, null);
				Node inventoryGoodsNode = (Node) xPath.compile(Expr).evaluate(
						doc, XPathConstants.NODE);
				System.out.println(inventoryGoodsNode.getChildNodes().item(0)
						.getNodeValue());
				inventoryGoodsNode.getChildNodes().item(0).setNodeValue(status);
				close();
			} else {
				json.remove("methodName");
				json.remove("reqID");
				Database.update("AppsJobs", json, "reqId", id);
			}

			return true;
		}
	}

	/**
	 * Sets one named field of a job: the XPath picks the child of the matching MultiUpload whose
	 * tag equals attributeName, so attributeName "attempts" with attributeValue "3" gives
	 * <attempts>3</attempts>. A name the job lacks makes the lookup return null and the print
	 * throws. In the database branch the name is used as the column.
	 */
	public boolean changeAttributeValue(JSONObject json) throws Exception{
		String id = json.get("reqID").toString();
		String attribute = json.get("attributeName").toString();
		String value = json.get("attributeValue").toString();
		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String Expr = "/CloudComplaintsData/MultiUpload[reqid=$id]/*[name()=$attribute]";
				XPath xPath = xPathFor(id, attribute);
				Node inventoryGoodsNode = (Node) xPath.compile(Expr).evaluate(
						doc, XPathConstants.NODE);
				System.out.println(inventoryGoodsNode.getChildNodes().item(0)
						.getNodeValue());
				inventoryGoodsNode.getChildNodes().item(0).setNodeValue(value);
				close();
			} else {

				JSONObject json1 = new JSONObject();
				json1.put(attribute, value);
				Database.update("AppsJobs", json1, "reqId", id);
			}

			return true;
		}
	}
	
	/**
	 * Same pattern as updateStatusByID for the reason field, including the removal of methodName
	 * and reqID from the caller's json.
	 */
	public boolean updateReasonByID(JSONObject json) throws Exception {
		String id = json.get("reqID").toString();
		String reason = json.get("reason").toString();

		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String Expr = "/CloudComplaintsData/MultiUpload[reqid=$id]/reason";
				XPath xPath = xPathFor(id, null);
				Node inventoryGoodsNode = (Node) xPath.compile(Expr).evaluate(
						doc, XPathConstants.NODE);
				System.out.println(inventoryGoodsNode.getChildNodes().item(0)
						.getNodeValue());
				inventoryGoodsNode.getChildNodes().item(0)
						.setNodeValue(reason);
				close();
			} else {
				json.remove("methodName");
				json.remove("reqID");
				Database.update("AppsJobs", json, "reqId", id);
			}

			return true;
		}
	}

	/**
	 * Same pattern as updateStatusByID for the blopUploadUrls field.
	 */
	public boolean updateblopUploadUrlsByID(JSONObject json) throws Exception {
		String id = json.get("reqID").toString();
		String blopUploadUrls = json.get("blopUploadUrls").toString();

		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String Expr = "/CloudComplaintsData/MultiUpload[reqid=$id]/blopUploadUrls";
				XPath xPath = xPathFor(id, null);
				Node inventoryGoodsNode = (Node) xPath.compile(Expr).evaluate(
						doc, XPathConstants.NODE);
				System.out.println(inventoryGoodsNode.getChildNodes().item(0)
						.getNodeValue());
				inventoryGoodsNode.getChildNodes().item(0)
						.setNodeValue(blopUploadUrls);
				close();
			} else {
				json.remove("methodName");
				json.remove("reqID");
				Database.update("AppsJobs", json, "reqId", id);
			}

			return true;
		}
	}

	/**
	 * Same pattern as updateStatusByID for the blopUpload field.
	 */
	public boolean updateblopUploadByID(JSONObject json) throws Exception {
		String id = json.get("reqID").toString();
		String blopUpload = json.get("blopUpload").toString();
		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(true);

				String Expr = "/CloudComplaintsData/MultiUpload[reqid=$id]/blopUpload";
				XPath xPath = xPathFor(id, null);
				Node inventoryGoodsNode = (Node) xPath.compile(Expr).evaluate(
						doc, XPathConstants.NODE);
				System.out.println(inventoryGoodsNode.getChildNodes().item(0)
						.getNodeValue());
				inventoryGoodsNode.getChildNodes().item(0)
						.setNodeValue(blopUpload);
				close();
			} else {
				json.remove("methodName");
				json.remove("reqID");
				Database.update("AppsJobs", json, "reqId", id);
			}
			return true;
		}
	}

	/**
	 * Returns the jobs ready to upload: status other than submitted, uploadChoice Send, userName
	 * equal to CommonUtilities.USER_ID and reason N/A. Both branches pass each match through
	 * getInventoryList, which skips jobs engaged too recently. The file is read with
	 * initDocument(false), so no backup is taken.
	 */
	public List<DataInventoryModel> getInventoryModels() throws Exception {
		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(false);
				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
				// USER_ID is placed in the expression inside single quotes.
				String Expr = "/CloudComplaintsData/MultiUpload[status!='submitted' and uploadChoice = 'Send' and userName = '"+CommonUtilities.USER_ID+"'and reason='N/A']";
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nl = (NodeList) xPath.compile(Expr).evaluate(doc,
						XPathConstants.NODESET);

				if (nl == null)
					return null;

				for (int i = 0; i < nl.getLength(); i++) {
					System.out.println(nl.getLength());
					Node node = nl.item(i);
					DataInventoryModel dim = getDIM(node);

					getInventoryList(list, dim);
				}
				return list;
			} else {
				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
				JSONArray recordArr = Database.readRecords("AppsJobs",
						"where status!='submitted' and uploadChoice = 'Send' and userName = "+DatabaseUtils.sqlEscapeString(String.valueOf(CommonUtilities.USER_ID))+" and reason='N/A'");
				for (int i = 0; i < recordArr.length(); i++) {
					JSONObject job = recordArr.getJSONObject(i);
					DataInventoryModel dim = getDIM(job);
					// An fKey of "N/A" means no dependency; otherwise the job waits until
					// checkPkeystatus finds a submitted row whose pKey equals this fKey, so fKey
					// "7" is held back until a row with pKey "7" is submitted.
					if(dim.getFKey().equalsIgnoreCase("N/A")){
						getInventoryList(list, dim);
					}else{
						boolean pkeyStatus = checkPkeystatus(dim.getFKey());
						if(pkeyStatus)
							getInventoryList(list, dim);
					}
				}
				return list;
			}
		}
	}
	
	//Returns true if a submitted record with the given pKey exists
	public static boolean checkPkeystatus(String value){
		// String.valueOf turns a null value into the text "null", which sqlEscapeString then
		// quotes.
		JSONArray recordArr = Database.readRecords("AppsJobs",
				"where status = 'submitted' and pKey = "+DatabaseUtils.sqlEscapeString(String.valueOf(value))+" ");
		if(recordArr.length() > 0)
		return true;
		else
		return false;
	}

	/**
	 * Adds dim unless it is engaged ("Y", any case) with a numeric engagedAt no older than
	 * Constants.XML_NODE_UNLOCK_THRESHOLD milliseconds. For example, with engagedAt 1000 and now
	 * 61000 the difference is 60000, so the job is added only if 60000 exceeds the threshold. A
	 * negative difference, from an engagedAt in the future, also adds it, and an engagedAt that
	 * fails to parse adds it and logs the reqid.
	 */
	private void getInventoryList(List<DataInventoryModel> list,
			DataInventoryModel dim) {
		if (dim.getIsEngaged().equalsIgnoreCase("Y")) {
			if (!dim.getEngagedTime().equalsIgnoreCase("N/A")) {
				try {
					long timeInMilli = Long.parseLong(dim.getEngagedTime());
					long currInMilli = System.currentTimeMillis();
					long difference = currInMilli - timeInMilli;
					if (difference < 0
							|| difference > Constants.XML_NODE_UNLOCK_THRESHOLD) {
						list.add(dim);
					}
				} catch (Exception e) {
					list.add(dim);
					log.error("Exception while comparing Node Engage Time for node id "
							+ dim.getReqid());
				}
			} else {
				list.add(dim);
			}
		} else {
			list.add(dim);
		}
	}

	/**
	 * Builds a model from an AppsJobs row, copying only keys that are present; userName,
	 * uploadChoice, dateToCheck, reason and logCategory are not copied. A JSONException is printed
	 * and the fields set before it are kept; a null row gives an empty model.
	 */
	private DataInventoryModel getDIM(JSONObject job) {
		DataInventoryModel dm = new DataInventoryModel();
		if (job != null) {
			try {
				if (job.has("reqId")) {
					dm.setReqid(job.getString("reqId"));
				}
				if (job.has("status")) {
					dm.setStatus(job.getString("status"));
				}
				if (job.has("data")) {
					dm.setData(job.getString("data"));
				}
				if (job.has("targetUrl")) {
					dm.setTargetUrl(job.getString("targetUrl"));
				}
				if (job.has("date")) {
					dm.setDate(job.getString("date"));
				}
				if (job.has("dataParam")) {
					dm.setDataParam(job.getString("dataParam"));
				}
				if (job.has("attempts")) {
					dm.setAttempts(job.getString("attempts"));
				}
				if (job.has("imageURIAttribute")) {
					dm.setImageURIAttribute(job.getString("imageURIAttribute"));
				}
				if (job.has("isMultiUpload")) {
					dm.setIsMultiUpload(job.getString("isMultiUpload"));
				}
				if (job.has("dateInMilli")) {
					dm.setDateInMilli(job.getString("dateInMilli"));
				}
				if (job.has("blopUpload")) {
					dm.setBlopUpload(job.getString("blopUpload"));
				}
				if (job.has("blopUploadUrls")) {
					dm.setBlopUploadUrls(job.getString("blopUploadUrls"));
				}
				if (job.has("isEngaged")) {
					dm.setIsEngaged(job.getString("isEngaged"));
				}
				if (job.has("engagedAt")) {
					dm.setEngagedTime(job.getString("engagedAt"));
				}
				if (job.has("categoryName")) {
					dm.setCategoryName(job.getString("categoryName"));
				}
				if (job.has("pKey")) {
					dm.setPKey(job.getString("pKey"));
				}
				if (job.has("fKey")) {
					dm.setFKey(job.getString("fKey"));
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return dm;
	}

	/**
	 * Returns the timeSpentInStore jobs saved with uploadChoice Save whose dateToCheck equals the
	 * part of Utils.currentTimeInReadFormat before its first space. Unlike getInventoryModels, no
	 * engagement filter is applied.
	 */
	public List<DataInventoryModel> getTimeLimitModels() throws Exception {
		synchronized (getClass()) {

			if (Constants.XML) {
				initDocument(false);
				String[] current = Utils.currentTimeInReadFormat().split(" ");
				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
				// current[0] is placed in the expression inside single quotes.
				String Expr = "/CloudComplaintsData/MultiUpload[categoryName ='timeSpentInStore' and uploadChoice = 'Save' and dateToCheck = '"
						+ current[0] + "' ]";
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nl = (NodeList) xPath.compile(Expr).evaluate(doc,
						XPathConstants.NODESET);

				if (nl == null)
					return null;

				for (int i = 0; i < nl.getLength(); i++) {
					System.out.println(nl.getLength());
					Node node = nl.item(i);

					list.add(getDIM(node));
				}
				return list;
			} else {
				String[] current = Utils.currentTimeInReadFormat().split(" ");
				List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
				JSONArray recordArr = Database.readRecords("AppsJobs",
						"where categoryName ='timeSpentInStore' and uploadChoice = 'Save' and dateToCheck = '"
						+ current[0] + "'");
				// A null result from readRecords gives an empty list.
				if(recordArr != null){
				for (int i = 0; i < recordArr.length(); i++) {
					JSONObject job = recordArr.getJSONObject(i);
					DataInventoryModel dim = getDIM(job);
					list.add(dim);
				}
				}
				return list;
			}
		}
	}

	/**
	 * Builds a model from a MultiUpload element by tag name, ignoring case; a node that is not an
	 * element gives an empty model. Each matched field must hold a text child, and whitespace text
	 * nodes between fields match no branch. The same five fields as in the JSON overload are left
	 * out.
	 */
	private DataInventoryModel getDIM(Node n) {
		DataInventoryModel dm = new DataInventoryModel();
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			NodeList nl = n.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node n2 = nl.item(j);

				if ("reqid".equalsIgnoreCase(n2.getNodeName())) {
					dm.setReqid(n2.getChildNodes().item(0).getNodeValue());
				} else if ("status"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setStatus(n2.getChildNodes().item(0).getNodeValue());
				} else if ("data".equalsIgnoreCase(n2.getNodeName())) {
					dm.setData(n2.getChildNodes().item(0).getNodeValue());
				} else if ("targetUrl"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setTargetUrl(n2.getChildNodes().item(0).getNodeValue());
				} else if ("date".equalsIgnoreCase(n2.getNodeName())) {
					dm.setDate(n2.getChildNodes().item(0).getNodeValue());
				} else if ("dataParam"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setDataParam(n2.getChildNodes().item(0).getNodeValue());
				} else if ("attempts".equalsIgnoreCase(n2
						.getNodeName())) {
					dm.setAttempts(n2.getChildNodes().item(0).getNodeValue());
				} else if ("imageURIAttribute"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setImageURIAttribute(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("isMultiUpload"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setIsMultiUpload(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("dateInMilli"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setDateInMilli(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("blopUpload"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setBlopUpload(n2.getChildNodes().item(0).getNodeValue());
				} else if ("blopUploadUrls"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setBlopUploadUrls(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("isEngaged"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setIsEngaged(n2.getChildNodes().item(0).getNodeValue());
				} else if ("engagedAt"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setEngagedTime(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("categoryName"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setCategoryName(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("pKey"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setPKey(n2.getChildNodes().item(0)
							.getNodeValue());
				} else if ("fKey"
						.equalsIgnoreCase(n2.getNodeName())) {
					dm.setFKey(n2.getChildNodes().item(0)
							.getNodeValue());
				}
			}
		}
		return dm;
	}

	/**
	 * Turns every Save job whose dateToCheck differs from date into a Send job. It works on
	 * whatever tree doc already holds, without locking, loading or writing, so a load must come
	 * first, and the change reaches the file only if close later runs on that same tree.
	 */
	public void makeOldNodesUploadReady(String date) throws Exception {
		// date is placed in the expression inside single quotes.
		String Expr = "/CloudComplaintsData/MultiUpload[dateToCheck !='"
				+ date + "' and uploadChoice = 'Save']";
		XPath xPath = XPathFactory.newInstance().newXPath();
		NodeList nl = (NodeList) xPath.compile(Expr).evaluate(doc,
				XPathConstants.NODESET);

		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NodeList nlist = node.getChildNodes();
				for (int j = 0; j < nlist.getLength(); j++) {
					Node n2 = nlist.item(j);
					if ("uploadChoice".equalsIgnoreCase(n2.getNodeName())) {
						n2.getChildNodes().item(0).setNodeValue("Send");
					}
				}
			}
		}
	}

	/**
	 * reqIdList is read as text, and every double-quoted substring is taken as an id, for example
	 * ["12","34"] gives 12 and 34. When no quoted substring is found, nothing is deleted.
	 */
	public synchronized boolean deleteSelectedNodes(JSONObject json) throws Exception {
		synchronized (getClass()) {

			if (Constants.XML) {
				String[] checkedelemets = StringUtils.substringsBetween(json.get("reqIdList").toString(), "\"", "\"");
				initDocument(true);
				// and binds tighter than or, so a job qualifies when it is submitted with Send, or
				// when its reason is 'Server-Client Date Mismatch' whatever its status; listed ids
				// outside this set are kept.
				String Expr = "/CloudComplaintsData/MultiUpload[status ='submitted' and uploadChoice = 'Send' or reason='Server-Client Date Mismatch']";

				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nl = (NodeList) xPath.compile(Expr).evaluate(doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) node;
						// The first reqid descendant of the job supplies its id.
						String check = eElement.getElementsByTagName("reqid")
								.item(0).getTextContent();

						// ArrayUtils.contains returns false for a null array, so with no quoted
						// ids nothing is removed, yet close still rewrites the file.
						if (ArrayUtils.contains(checkedelemets, check)) {
							eElement.getParentNode().removeChild(eElement);
						}
					}
				}
				close();
			} else {
				// nullToEmpty turns no ids into an empty array; this branch deletes every listed
				// reqId with no status filter.
				String[] checkedelemets = ArrayUtils.nullToEmpty(StringUtils.substringsBetween(json.get("reqIdList").toString(), "\"", "\""));
				JSONArray jsonArr =  new JSONArray();
				for(int i=0; i<checkedelemets.length; i++){
					jsonArr.put(checkedelemets[i]);
				}
				Database.deleteMultiple("AppsJobs", "reqId", jsonArr);
			}
			return true;
		}
	}

	/**
	 * Deletes every job whose dateInMilli is strictly before the cutoff from
	 * Utils.getTimeInMilliToDelete(CurrentTimeInMilli); with cutoff 5000, a job at 4000 goes and
	 * one at 5000 stays. A job with a missing or non-numeric dateInMilli throws and ends the pass
	 * before close or deleteMultiple runs, so nothing is removed.
	 */
	public synchronized boolean periodicLogsCleaner(JSONObject json) throws Exception {
		synchronized (getClass()) {

			if (Constants.XML) {
				String serverTimeInMilli = json.get("CurrentTimeInMilli").toString();
				// A cutoff that is not a number makes Long.valueOf throw before the file is loaded
				// or backed up.
				long timeInMilliToCompare = Long.valueOf(Utils
						.getTimeInMilliToDelete(serverTimeInMilli));
				initDocument(true);
				String Expr = "/CloudComplaintsData/MultiUpload";

				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nl = (NodeList) xPath.compile(Expr).evaluate(doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) node;
						long nodeCreatedTime = Long.valueOf(eElement
								.getElementsByTagName("dateInMilli").item(0)
								.getTextContent());
						if (nodeCreatedTime < timeInMilliToCompare) {
							eElement.getParentNode().removeChild(eElement);
						}
					}
				}
				close();
			} else {
				String serverTimeInMilli = json.get("CurrentTimeInMilli").toString();
				long timeInMilliToCompare = Long.valueOf(Utils.getTimeInMilliToDelete(serverTimeInMilli));
				JSONArray jsonDel =  new JSONArray();
				// An empty condition reads every row.
				JSONArray recordArr = Database.readRecords("AppsJobs", "");
				// A null result skips the delete call entirely.
				if(recordArr != null){
				for (int i = 0; i < recordArr.length(); i++) {
					JSONObject job = recordArr.getJSONObject(i);
					long nodeCreatedTime = Long.valueOf(job.getString("dateInMilli"));
					if (nodeCreatedTime < timeInMilliToCompare) {
						jsonDel.put(job.getString("reqId"));
					}
			    }
				Database.deleteMultiple("AppsJobs", "reqId", jsonDel);
			}
			}
			return true;
		}
	}
}
