/*
 * Interface of the core runtime that the rest of the code calls for loggers, configuration,
 * contexts, the object lifecycle (instantiate, commit, delete), retrieval by id, XPath or path,
 * microflow calls, translations, images and file content. Objects are made and read through an
 * IContext, so a caller first gets one, for example from createSystemContext. XPath can be run
 * straight through the retrieve methods or built with createXPathQuery, whose variables are set
 * before execute.
 */
package com.dravivo.core.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface ICore {

    /**
     * An XPath query with variables ($name) bound before it runs.
     */
    interface XPathQuery {
        /**
         * Returns the query itself, so several variables can be bound in one chain before execute.
         */
        XPathQuery setVariable(String name, Object value);

        List<IDravivoObject> execute(IContext context);
    }

    ILogNode getLogger(String name);

    Configuration getConfiguration();

    IContext createSystemContext();

    /**
     * Identifiers can be made from a number or from a string form.
     */
    IDravivoIdentifier createDravivoIdentifier(long id);

    IDravivoIdentifier createDravivoIdentifier(String id);

    IMetaObject getMetaObject(String name);

    Collection<? extends IMetaObject> getMetaObjects();

    Collection<? extends IMetaAssociation> getMetaAssociations();

    /**
     * Argument order matters: the superclass comes first, then the type being checked.
     */
    boolean isSubClassOf(String superClass, String type);

    IDravivoObject instantiate(IContext context, String objectType);

    void commit(IContext context, IDravivoObject object);

    void commitWithoutEvents(IContext context, IDravivoObject object);

    void delete(IContext context, IDravivoObject... objects);

    XPathQuery createXPathQuery(String xpath);

    /**
     * The retrieve methods throw the checked CoreException, while instantiate, commit and delete
     * declare none.
     */
    IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) throws CoreException;

    List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) throws CoreException;

    List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset,
            Map<String, String> sort, int depth) throws CoreException;

    long retrieveXPathQueryAggregate(IContext context, String xpath) throws CoreException;

    List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path) throws CoreException;

    List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, String targetType,
            boolean reverse) throws CoreException;

    /**
     * Parameter names of a microflow mapped to their data types; it can be read before a call is
     * built with microflowCall.
     */
    Map<String, IDataType> getInputParameters(String microflowName);

    <R> MicroflowCallBuilder<R> microflowCall(String microflowName);

    Object resolveTokens(IContext context, String text);

    /**
     * Translation of a key, chosen by the context's language here or by a language code in the
     * overload below; args go with the key.
     */
    String getInternationalizedString(IContext context, String key, Object... args);

    String getInternationalizedString(String languageCode, String key, Object... args);

    ILanguage getLanguage(IContext context);

    Locale getLocale(IContext context);

    InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) throws CoreException;

    void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String name, InputStream content);

    long getNumberConcurrentSessions();
}
