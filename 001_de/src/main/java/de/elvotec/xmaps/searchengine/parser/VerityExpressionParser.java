package de.elvotec.xmaps.searchengine.parser;

import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;

/**
 * Parser for Verity Full Text Queries.
 */
@RevisionInfo(revision = "$Revision: 1.12 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class VerityExpressionParser extends BasicQueryParser
{
    /**
     * Contains the result after parsing was finished.
     */
    private String result = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResult()
    {
        return result;
    }

    /**
     * Parse the query
     *
     * @param queryString The terms to parse.
     */
    @Override
    public void parse(final String queryString)
    {
        // Cleared first so a parse that throws part-way leaves getResult() returning null rather
        // than the previous query.
        result = null;

        // A fresh list per call keeps words from an earlier query out of this one.
        wordList = new ArrayList<String>();

        initParse(queryString);

        // token 7: end of input, token 0: plain word
        while (token != 7)
        {
            if (token == 0)
            {
                addIntoWordList(image);
            }
            // Every token, words and tags alike, must be consumed here or the loop would never
            // reach the end-of-input token.
            match(token);
        }

        // The query is returned unchanged; parsing only collects the plain words into the word
        // list.
        result = queryString;
    }

    /**
     * Handle <>-Tags for Verity-Language
     *
     * @see BasicQueryParser#handleChar()
     */
    @Override
    protected int handleChar()
    {
        int type = -1;

        if (getAktChar() == '<')
        {
            // Skip the '<' so parseString reads the keyword itself.
            nextChar();
            image = "";
            parseString();

            // map the tag keyword to its token type; 15 marks an unknown or unterminated tag
            String keyWord = image.toUpperCase();
            if ("AND".equals(keyWord))
            {
                type = 8;
            }
            else if ("OR".equals(keyWord))
            {
                type = 9;
            }
            else if ("NOT".equals(keyWord))
            {
                type = 10;
            }
            else if ("PHRASE".equals(keyWord))
            {
                type = 13;
            }
            else if ("STEM".equals(keyWord))
            {
                type = 12;
            }
            else if ("SOUNDEX".equals(keyWord))
            {
                type = 11;
            }
            else
            {
                type = 15;
            }

            // Only a closing '>' makes the tag valid; without it even a known keyword becomes type
            // 15.
            if (getAktChar() == '>')
            {
                nextChar();
                // The image keeps its angle brackets, so "<and>" yields "<and>" with the case as
                // typed.
                image = '<' + image + '>';
            }
            else
            {
                type = 15;
            }
        }

        // -1 means the current character is not '<' and nothing was consumed.
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTreeNode getQueryTree()
    {
        // No query tree is built for this syntax; callers receive null.
        return null;
    }
}
