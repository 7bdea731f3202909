/*
 * Keeps small configuration records in one XML file: a root ApplicateAppsData element holding
 * AppConfig entries, each a set of named text children keyed by configType. Every public operation
 * takes the lock on the class object, reloads the file into the shared doc and root fields through
 * initDocument, works on that tree and, for writes, saves the whole tree back through close.
 * initDocument builds an empty tree when the file is absent. Nothing is kept between calls, so
 * each read sees what the last write left on disk. serializeData and serializeNotificationData
 * always append a new entry, the update methods change existing ones, and getConfigModel reads one
 * back as an AppConfigModel.
 */
package com.brisaria.kelloggs.app;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class AppConfigXML {
    /**
     * Tree from the most recent load. It is replaced on every initDocument call, so it only has
     * meaning inside the locked section that loaded it.
     */
    private Document doc;
    /**
     * Document element of doc, set together with doc in initDocument. The append methods use it as
     * the parent for new entries.
     */
    Element root;
    /**
     * Path of the XML file used by every load and save. A relative path resolves against the
     * process working directory.
     */
    String fileName = null;

    /**
     * Two instances made within the same second get the same name and so share one file.
     */
    public AppConfigXML() {

        // The name is the time down to the second, with the hour on a 24-hour clock.
        fileName = new SimpleDateFormat("yyyyMMddHHmmss'.xml'").format(new Date());
    }

    public AppConfigXML(String fileName) {
        this.fileName = fileName;
    }

    private boolean isFileExists(String fileName) {
        return (new File(fileName).exists());
    }

    /**
     * Loads fileName into doc and root. When the file does not exist yet, it builds a fresh tree
     * with an empty ApplicateAppsData root, and nothing reaches disk until close. Parse and I/O
     * errors propagate to the caller.
     */
    private Document initDocument() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
        File file = new File(fileName);
        if (!isFileExists(fileName)) {
            try {
                // Creates missing directories so that close can write the file later. For a bare
                // file name getParentFile returns null; the exception this raises is printed and
                // the empty tree is still built.
                File parentDir = file.getParentFile();
                parentDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            doc = docBuilder.newDocument();
            root = doc.createElement("ApplicateAppsData");
            doc.appendChild(root);
        } else {
            doc = docBuilder.parse(file);
            root = doc.getDocumentElement();
        }
        return doc;
    }

    /**
     * Writes the whole document back over fileName, indented. Transform failures are printed and
     * rethrown, so callers see the failure.
     */
    private void close() throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StreamResult result = new StreamResult(new File(fileName));
        DOMSource source = new DOMSource(doc);
        try {
            transformer.transform(source, result);
        } catch (TransformerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // appends an element with the given tag and text value to child
    private void createElement(Element child, String tag, String val) {
        Element element = doc.createElement(tag);
        child.appendChild(element);
        Text textNode = doc.createTextNode(val);
        element.appendChild(textNode);
    }

    /**
     * Appends a new AppConfig entry with the given type, the two log-deletion values and the
     * current time from Utils, then saves. An existing entry with the same configType is not
     * replaced, so calling this twice leaves two entries, and getConfigModel then returns the
     * later one.
     */
    public void serializeData(String configType, String lastDeletionInMilli,
                              String lastDeletionDate) throws Exception {

        // The lock is the Class object, so instances of this class working on the same file cannot
        // interleave one call's load with another call's save.
        synchronized (getClass()) {
            initDocument();
            Element child = doc.createElement("AppConfig");
            root.appendChild(child);
            createElement(child, "configType", configType);
            createElement(child, "lastLogDeleteInMilli", lastDeletionInMilli);
            createElement(child, "lastLogDeleteDate", lastDeletionDate);
            createElement(child, "lastUpdatedTime", Utils.currentTimeInReadFormat());
            close();
        }

    }

    /**
     * Appends a notification entry holding the user name and both notification times, then saves.
     * Unlike serializeData, it writes no lastUpdatedTime child, so a model read back from this
     * entry leaves that field null.
     */
    public void serializeNotificationData(String configType, String lastNotificationDate, String lastNotificationDateInmilli, String userName) throws Exception {
        Date dt = new Date();
        synchronized (getClass()) {
            initDocument();
            Element child = doc.createElement("AppConfig");
            root.appendChild(child);
            createElement(child, "configType", configType);
            createElement(child, "UserName", userName);
            createElement(child, "lastNotificationDate", lastNotificationDate);
            createElement(child, "lastNotificationDateInMilli", lastNotificationDateInmilli);

            close();
        }

    }

    /**
     * Rewrites the text of the three log fields in every LogsConfig entry. With no matching entry
     * nothing changes, but the file is still rewritten. Returns true once it is written; a failed
     * write throws.
     */
    public boolean updateLogProperties(String lastLogDeleteInMilli, String lastLogDeleteDate) throws Exception {
        synchronized (getClass()) {
            initDocument();
            // The type is fixed in the expression, so only entries whose configType text is
            // exactly LogsConfig are touched. The child names below match ignoring case.
            String expression = "/ApplicateAppsData/AppConfig[configType='LogsConfig']";
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList elements = (NodeList) xPath.compile(expression)
                    .evaluate(doc, XPathConstants.NODESET);

            for (int i = 0; i < elements.getLength(); i++) {
                Node node = elements.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList nodes = node.getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node childNode = nodes.item(j);

                        // Each value replaces the first child node of the element, which for
                        // entries written by createElement is its single text node.
                        // lastUpdatedTime is refreshed from Utils on every matching entry.
                        if ("lastLogDeleteInMilli".equalsIgnoreCase(childNode
                                .getNodeName())) {
                            childNode.getChildNodes().item(0)
                                    .setNodeValue(lastLogDeleteInMilli);
                        } else if ("lastLogDeleteDate".equalsIgnoreCase(childNode
                                .getNodeName())) {
                            childNode.getChildNodes().item(0)
                                    .setNodeValue(lastLogDeleteDate);
                        } else if ("lastUpdatedTime".equalsIgnoreCase(childNode
                                .getNodeName())) {
                            childNode.getChildNodes().item(0)
                                    .setNodeValue(Utils.currentTimeInReadFormat());
                        }

                    }
                }
            }
            close();
        }
        return true;
    }

    /**
     * Follows the same flow as updateLogProperties, but for NotificationConfig entries. The user
     * name and both notification times are overwritten in every match, and the file is saved even
     * when nothing matched. True is returned after the save, and lastUpdatedTime is left as it
     * was.
     */
    public boolean updateNotificatioProperties(String currentNotificationDate, String currentTimeinMilli, String user) throws Exception {
        synchronized (getClass()) {
            initDocument();
            String expression = "/ApplicateAppsData/AppConfig[configType='NotificationConfig']";

            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList elements = (NodeList) xPath.compile(expression)
                    .evaluate(doc, XPathConstants.NODESET);

            for (int i = 0; i < elements.getLength(); i++) {
                Node node = elements.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList nodes = node.getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node childNode = nodes.item(j);
                        if ("UserName".equalsIgnoreCase(childNode.getNodeName())) {
                            childNode.getChildNodes().item(0).setNodeValue(user);
                        } else if ("lastNotificationDate".equalsIgnoreCase(childNode
                                .getNodeName())) {
                            childNode.getChildNodes().item(0)
                                    .setNodeValue(currentNotificationDate);
                        } else if ("lastNotificationDateInMilli".equalsIgnoreCase(childNode
                                .getNodeName())) {
                            childNode.getChildNodes().item(0)
                                    .setNodeValue(currentTimeinMilli);
                        }

                    }
                }
            }
            close();
        }
        return true;
    }

    /**
     * get config model for config type
     *
     * @param configType
     * @return AppConfigModel
     * @throws Exception
     */
    public AppConfigModel getConfigModel(final String configType) throws Exception {
        // Each match overwrites configModel, so the result is the model of the last entry whose
        // configType equals the argument. With no match the loop never runs and null is returned.
        // For example, after serializeData was called twice for the same type, the second entry's
        // values come back.
        AppConfigModel configModel = null;
        synchronized (getClass()) {
            initDocument();
            // config type is bound as an XPath variable instead of being concatenated
            String expression = "/ApplicateAppsData/AppConfig[configType=$configType]";
            XPath xPath = XPathFactory.newInstance().newXPath();
            // The resolver answers every variable name with the argument, so $configType is the
            // only variable the expression needs. A null argument becomes the text "null" through
            // String.valueOf.
            xPath.setXPathVariableResolver(new XPathVariableResolver() {
                @Override
                public Object resolveVariable(QName variableName) {
                    return String.valueOf(configType);
                }
            });
            NodeList elements = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
            if (elements == null) {
                configModel = null;
            } else {
                for (int i = 0; i < elements.getLength(); i++) {
                    Node node = elements.item(i);
                    configModel = getACM(node);
                }
            }
        }
        return configModel;
    }

    /**
     * Reads configType, the log fields, the user name and the notification fields. Names match
     * case-insensitively.
     */
    private AppConfigModel getACM(Node node) {
        // Children with other names are ignored, so any field missing from the entry stays null in
        // the model.
        AppConfigModel model = new AppConfigModel();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList nodes = node.getChildNodes();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node childNode = nodes.item(j);
                if ("configType".equalsIgnoreCase(childNode.getNodeName())) {
                    // The log fields take the first child's node value. The notification fields
                    // below use getTextContent, which joins all the text inside the element.
                    model.setConfigType(childNode.getChildNodes().item(0).getNodeValue());
                } else if ("lastLogDeleteInMilli".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setLastLogDeleteInMilli(childNode.getChildNodes().item(0).getNodeValue());
                } else if ("lastLogDeleteDate".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setLastLogDeleteDate(childNode.getChildNodes().item(0).getNodeValue());
                } else if ("lastUpdatedTime".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setLastUpdatedTime(childNode.getChildNodes().item(0).getNodeValue());
                } else if ("UserName".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setUserName(childNode.getTextContent());
                } else if ("lastNotificationDate".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setLastNotificationDate(childNode.getTextContent());
                } else if ("lastNotificationDateInMilli".equalsIgnoreCase(childNode.getNodeName())) {
                    model.setLastNotificationDateInMilli(childNode.getTextContent());
                }
            }
        }
        return model;
    }

    /**
     * Holds one entry's values, all as strings exactly as stored in the file, including the
     * millisecond fields.
     */
    public static class AppConfigModel {
        private String configType;
        private String lastLogDeleteInMilli;
        private String lastLogDeleteDate;
        private String lastUpdatedTime;
        private String userName;
        private String lastNotificationDate;
        private String lastNotificationDateInMilli;

        /**
         * @return the lastNotificationDate
         */
        public String getLastNotificationDate() {
            return lastNotificationDate;
        }

        /**
         * @param lastNotificationDate the lastNotificationDate to set
         */
        public void setLastNotificationDate(String lastNotificationDate) {
            this.lastNotificationDate = lastNotificationDate;
        }

        /**
         * @return the lastNotificationDateInMilli
         */
        public String getLastNotificationDateInMilli() {
            return lastNotificationDateInMilli;
        }

        /**
         * @param lastNotificationDateInMilli the lastNotificationDateInMilli to set
         */
        public void setLastNotificationDateInMilli(String lastNotificationDateInMilli) {
            this.lastNotificationDateInMilli = lastNotificationDateInMilli;
        }

        public String getConfigType() {
            return configType;
        }

        public void setConfigType(String configType) {
            this.configType = configType;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getLastLogDeleteInMilli() {
            return lastLogDeleteInMilli;
        }

        public void setLastLogDeleteInMilli(String lastLogDeleteInMilli) {
            this.lastLogDeleteInMilli = lastLogDeleteInMilli;
        }

        public String getLastLogDeleteDate() {
            return lastLogDeleteDate;
        }

        public void setLastLogDeleteDate(String lastLogDeleteDate) {
            this.lastLogDeleteDate = lastLogDeleteDate;
        }

        public String getLastUpdatedTime() {
            return lastUpdatedTime;
        }

        public void setLastUpdatedTime(String lastUpdatedTime) {
            this.lastUpdatedTime = lastUpdatedTime;
        }
    }
}
