/*
 * Turns a CMIS query string into a filled query object in one pass: an ANTLR lexer and parser
 * build a syntax tree, and the tree walker then fills the given query object and predicate walker.
 * traverseStatement reports recognition failures as checked exceptions.
 * traverseStatementAndCatchExc wraps it so that callers only ever see CMIS exceptions.
 */
package com.sap.ecm.gateway.cmis.queries.parser;

import com.sap.ecm.gateway.cmis.queries.parser.antlr.CmisEcmLexer;
import com.sap.ecm.gateway.cmis.queries.parser.antlr.CmisEcmParser;
import com.sap.ecm.gateway.cmis.queries.parser.antlr.CmisEcmQueryWalker;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.query.PredicateWalkerBase;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;

/**
 * Parses a CMIS QL statement and walks its tree, filling the given query object.
 */
public class QueryUtil {

    public CmisEcmQueryWalker traverseStatement(String statement, QueryObject queryObj, PredicateWalkerBase pw)
            throws RecognitionException {
        CharStream input = new ANTLRStringStream(statement);
        CmisEcmLexer lexer = new CmisEcmLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        CmisEcmParser parser = new CmisEcmParser(tokens);

        // The token stream pulls tokens from the lexer on demand, so lexer errors are only known
        // once root() has run; that is why both error checks come after the parse.
        CmisEcmParser.root_return parsedStatement = parser.root();
        // Lexer errors win over parser errors, and only one set of messages is reported.
        if (lexer.hasErrors()) {
            throw new CmisInvalidArgumentException(lexer.getErrorMessages());
        } else if (parser.hasErrors()) {
            throw new CmisInvalidArgumentException(parser.getErrorMessages());
        }

        CommonTree parserTree = (CommonTree) parsedStatement.getTree();
        CommonTreeNodeStream nodes = new CommonTreeNodeStream(parserTree);
        // The walker reads token text through this stream, so it must be set before the walker is
        // built.
        nodes.setTokenStream(tokens);
        CmisEcmQueryWalker walker = new CmisEcmQueryWalker(nodes);
        // Fills queryObj and pw as side effects; the walker is returned so callers can read its
        // state afterwards.
        walker.query(queryObj, pw);
        return walker;
    }

    public CmisEcmQueryWalker traverseStatementAndCatchExc(String statement, QueryObject queryObj, PredicateWalkerBase pw) {
        try {
            return traverseStatement(statement, queryObj, pw);
        } catch (RecognitionException e) {
            throw new CmisInvalidArgumentException("Walking of statement failed with RecognitionException error: \n   "
                    + e.toString(), e);
        } catch (CmisBaseException e) {
            throw e;
        } catch (Exception e) {
            // Any other runtime failure from lexing, parsing or walking becomes an
            // invalid-argument error, with the original exception kept as the cause.
            throw new CmisInvalidArgumentException("Walking of statement failed with exception: \n   " + e.toString(), e);
        }
    }
}
