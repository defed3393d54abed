/*
 * Stand-in for a search server of the Apache Solr connector (an outside host): it keeps the
 * collections of its connector in one Lucene index in memory and answers the commands and queries
 * of the search server API that the delivery server sends (create and delete collections, add and
 * delete documents, query).
 */
package com.weldero.deliveryserver.searchservice.standin;

import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServerConfiguration;
import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.commands.AddDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.commands.CreateCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;
import com.weldero.deliveryserver.searchservice.api.exception.QueryException;
import com.weldero.deliveryserver.searchservice.api.query.BinaryOperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.FacetTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.FieldNode;
import com.weldero.deliveryserver.searchservice.api.query.Hit;
import com.weldero.deliveryserver.searchservice.api.query.OperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.Query;
import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.UnaryOperatorNode;
import com.weldero.deliveryserver.searchservice.api.query.ValueNode;
import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;

import de.elvotec.api.common.session.CoaSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.QueryBuilder;

/**
 * A search server of the stand-in. A document holds its unique id, collection, project, content
 * name and language, its metadata fields (stored and analysed) and the text of its content
 * (analysed in the field "text"); a value without field is searched in all fields ("all").
 */
public class StandInSearchServer implements SearchServer {

    private static final String ID = "CIS_ID";
    private static final String COLLECTION = "CIS_COLLECTION";
    private static final String PROJECT = "CIS_PRJ";
    private static final String NAME = "NAME";
    private static final String LANGUAGE = "CIS_LANGUAGE";
    private static final String TEXT = "text";
    private static final String ALL = "all";

    private final String name;
    private final String productname;
    private volatile SearchServerConfiguration configuration;
    private final Map<String, Collection> collections = new ConcurrentHashMap<String, Collection>();
    private final Analyzer analyzer = new StandardAnalyzer();
    private final IndexWriter writer;
    private volatile String status;

    public StandInSearchServer(String name, String productname, SearchServerConfiguration configuration) {
        this.name = name;
        this.productname = productname;
        this.configuration = configuration;
        try {
            writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
            writer.commit();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        status = "RUNNING";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProductname() {
        return productname;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public SearchServerConfiguration getConfiguration() {
        return configuration;
    }

    void setConfiguration(SearchServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Map<String, Collection> getCollections() {
        return collections;
    }

    @Override
    public boolean supportsCommand(Class<?> commandClass) {
        return commandClass == CreateCollectionCommand.class || commandClass == DeleteCollectionCommand.class
                || commandClass == AddDocumentCommand.class || commandClass == DeleteDocumentCommand.class;
    }

    @Override
    public <T> T getCommand(Class<T> commandClass) throws CommandException {
        if (!supportsCommand(commandClass)) {
            throw new CommandException("command not provided: " + commandClass.getName());
        }
        return commandClass.cast(new StandInCommand(commandClass));
    }

    @Override
    public Query createQuery() {
        return new StandInQuery();
    }

    void close() {
        status = "STOPPED";
        try {
            writer.close();
        } catch (IOException ex) {
            // the index in memory is dropped anyway
        }
    }

    /**
     * Writes the index change of a command and makes it visible to the queries.
     */
    private synchronized SearchServerResponse commit(IndexChange change) throws CommandException {
        try {
            change.apply();
            writer.commit();
        } catch (IOException ex) {
            throw new CommandException(name + ": " + ex.getMessage(), ex);
        }
        return new SearchServerResponse(0, null, null);
    }

    private interface IndexChange {
        void apply() throws IOException;
    }

    /**
     * The commands of the server, each a new instance: the setters take what the command needs.
     */
    private class StandInCommand implements CreateCollectionCommand, DeleteCollectionCommand, AddDocumentCommand, DeleteDocumentCommand {
        /** the command interface the command was asked for */
        private final Class<?> commandClass;
        private Collection collection;
        private String project;
        private String contentName;
        private String uniqueId;
        private InputStream contentStream;
        private String contentMimeType;
        private String contentEncoding;
        private Set<MetaDataValue> metaData = new HashSet<MetaDataValue>();

        StandInCommand(Class<?> commandClass) {
            this.commandClass = commandClass;
        }

        @Override
        public void setCollection(Collection collection) {
            this.collection = collection;
        }

        @Override
        public void setCoaSession(CoaSession coaSession) {
            // the stand-in has no access rights of its own
        }

        @Override
        public void setProject(String project) {
            this.project = project;
        }

        @Override
        public void setContentName(String contentName) {
            this.contentName = contentName;
        }

        @Override
        public void setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        @Override
        public void setContentStream(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public void setContentMimeType(String contentMimeType) {
            this.contentMimeType = contentMimeType;
        }

        @Override
        public void setContentEncoding(String contentEncoding) {
            this.contentEncoding = contentEncoding;
        }

        @Override
        public void setMetaData(Set<MetaDataValue> metaData) {
            this.metaData = metaData;
        }

        @Override
        public SearchServerResponse execute() throws CommandException {
            if (collection == null) {
                throw new CommandException("no collection");
            }
            IndexChange change;
            if (commandClass == CreateCollectionCommand.class) {
                change = () -> collections.put(collection.getName(), collection);
            } else if (commandClass == DeleteCollectionCommand.class) {
                change = () -> {
                    collections.remove(collection.getName());
                    writer.deleteDocuments(new Term(COLLECTION, collection.getName()));
                };
            } else if (commandClass == DeleteDocumentCommand.class) {
                change = () -> writer.deleteDocuments(new Term(ID, uniqueId));
            } else {
                Document document = toDocument();
                change = () -> writer.updateDocument(new Term(ID, uniqueId), document);
            }
            return commit(change);
        }

        private Document toDocument() throws CommandException {
            Document document = new Document();
            document.add(new StringField(ID, uniqueId, Field.Store.YES));
            document.add(new StringField(COLLECTION, collection.getName(), Field.Store.YES));
            document.add(new StoredField(PROJECT, project));
            document.add(new StoredField(NAME, contentName));
            document.add(new StoredField(LANGUAGE, String.valueOf(collection.getLocale())));
            String text = readText();
            document.add(new TextField(TEXT, text, Field.Store.NO));
            document.add(new TextField(ALL, text, Field.Store.NO));
            for (MetaDataValue value : metaData) {
                Object values = value.getValue();
                for (String single : values instanceof String[] ? (String[]) values : new String[] {String.valueOf(values)}) {
                    if (single != null) {
                        document.add(new TextField(value.getName(), single, Field.Store.YES));
                        document.add(new TextField(ALL, single, Field.Store.NO));
                    }
                }
            }
            return document;
        }

        /**
         * @return the text of a text content, its markup left out; nothing of other data
         */
        private String readText() throws CommandException {
            String result = "";
            if (contentStream != null && contentMimeType != null && contentMimeType.startsWith("text/")) {
                try (InputStream in = contentStream) {
                    Charset charset = contentEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(contentEncoding);
                    result = new String(in.readAllBytes(), charset).replaceAll("<[^>]*>", " ");
                } catch (IOException ex) {
                    throw new CommandException("content " + contentName + " can not be read", ex);
                }
            }
            return result;
        }
    }

    /**
     * A query of the server: the query tree turned into a Lucene query on the collections.
     */
    private class StandInQuery implements Query {
        private final List<Collection> queryCollections = new ArrayList<Collection>();
        private QueryTreeNode queryTree;
        private int maxHits = Integer.MAX_VALUE;

        @Override
        public void addCollection(Collection collection) {
            queryCollections.add(collection);
        }

        @Override
        public void setQueryTree(QueryTreeNode queryTree) {
            this.queryTree = queryTree;
        }

        @Override
        public void setMaxHits(int maxHits) {
            this.maxHits = maxHits;
        }

        @Override
        public List<Hit> execute() throws QueryException {
            List<Hit> result = new ArrayList<Hit>();
            BooleanQuery.Builder inCollections = new BooleanQuery.Builder();
            for (Collection collection : queryCollections) {
                inCollections.add(new TermQuery(new Term(COLLECTION, collection.getName())), BooleanClause.Occur.SHOULD);
            }
            org.apache.lucene.search.Query query = new BooleanQuery.Builder()
                    .add(toLuceneQuery(queryTree), BooleanClause.Occur.MUST)
                    .add(inCollections.build(), BooleanClause.Occur.FILTER).build();
            try (DirectoryReader reader = DirectoryReader.open(writer.getDirectory())) {
                IndexSearcher searcher = new IndexSearcher(reader);
                for (ScoreDoc scoreDoc : searcher.search(query, Math.max(1, Math.min(maxHits, reader.maxDoc() + 1))).scoreDocs) {
                    result.add(new StandInHit(searcher.storedFields().document(scoreDoc.doc), scoreDoc.score));
                }
            } catch (IOException ex) {
                throw new QueryException(name + ": " + ex.getMessage(), ex);
            }
            return result;
        }

        private org.apache.lucene.search.Query toLuceneQuery(QueryTreeNode node) {
            org.apache.lucene.search.Query result;
            if (node == null) {
                result = new MatchAllDocsQuery();
            } else if (node instanceof FacetTreeNode) {
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                builder.add(toLuceneQuery(((FacetTreeNode) node).getQueryTree()), BooleanClause.Occur.MUST);
                for (String constraint : ((FacetTreeNode) node).getFacetConstraints()) {
                    int index = constraint.indexOf(':');
                    if (index > -1) {
                        builder.add(match(constraint.substring(0, index), constraint.substring(index + 1)), BooleanClause.Occur.FILTER);
                    }
                }
                result = builder.build();
            } else if (node instanceof ValueNode) {
                result = match(ALL, ((ValueNode) node).getValue());
            } else if (node instanceof FieldNode) {
                result = match(((FieldNode) node).getFieldName(), ((FieldNode) node).getFieldValue());
            } else if (node instanceof BinaryOperatorNode) {
                BinaryOperatorNode operator = (BinaryOperatorNode) node;
                BooleanClause.Occur occur = operator.getOp() == OperatorNode.Op.OR ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
                result = new BooleanQuery.Builder().add(toLuceneQuery(operator.getLeftChild()), occur)
                        .add(toLuceneQuery(operator.getRightChild()), occur).build();
            } else {
                UnaryOperatorNode operator = (UnaryOperatorNode) node;
                result = toLuceneQuery(operator.getChild());
                if (operator.getOp() == OperatorNode.Op.NOT) {
                    result = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST)
                            .add(result, BooleanClause.Occur.MUST_NOT).build();
                }
            }
            return result;
        }

        /**
         * @return the documents whose field holds the words of the value in this order
         */
        private org.apache.lucene.search.Query match(String field, String value) {
            org.apache.lucene.search.Query result = new QueryBuilder(analyzer).createPhraseQuery(field, value == null ? "" : value);
            return result == null ? new MatchNoDocsQuery() : result;
        }
    }

    /**
     * A document found by a query.
     */
    private class StandInHit implements Hit {
        private final Document document;
        private final double score;

        StandInHit(Document document, double score) {
            this.document = document;
            this.score = score;
        }

        @Override
        public String getId() {
            return document.get(ID);
        }

        @Override
        public String getProject() {
            return document.get(PROJECT);
        }

        @Override
        public String getContentName() {
            return document.get(NAME);
        }

        @Override
        public Map<String, Object> getFields() {
            Map<String, Object> result = new HashMap<String, Object>();
            for (IndexableField field : document.getFields()) {
                String[] values = document.getValues(field.name());
                result.put(field.name(), values.length == 1 ? values[0] : values);
            }
            return result;
        }

        @Override
        public double getScore() {
            return score;
        }

        @Override
        public Locale getLocale() {
            Collection collection = collections.get(document.get(COLLECTION));
            return collection == null ? null : collection.getLocale();
        }
    }
}
