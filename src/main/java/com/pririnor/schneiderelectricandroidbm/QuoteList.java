package com.pririnor.schneiderelectricandroidbm;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Creates and reads the QuoteList Parse object linked to a user.
 */
public class QuoteList {

    /**
     * Create a QuoteList list for a user
     * @param pUser User to create his/her  quote list
     * @return True if the quote list was created
     */
    public boolean create(ParseUser pUser) {

        // Create a new ParseObject and initialize it
        ParseObject quoteList = new ParseObject("QuoteList");
        try {

            quoteList.put("user", pUser);
            // save() blocks until the server answers, so keep calls off the main thread.
            quoteList.save();
            return true;

        } catch (ParseException e) {

            // A failure is reported by returning false rather than by throwing.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the the user quote list
     * @param pUser User to get his quote list
     * @return The quote list of the user
     */
    public ParseObject getUserQuoteList(ParseUser pUser) {

        // Create a new query of quote list
        ParseQuery<ParseObject> query = ParseQuery.getQuery("QuoteList");

        try {

            // Add the attributes to search
            query.whereEqualTo("user", pUser);

            // Execute query
            List<ParseObject> record = query.find();
            // Only the first match is returned if a user has several. No match and a failed query
            // both give null.
            return (record.size() > 0) ? record.get(0) : null;

        } catch (ParseException e) {

            e.printStackTrace();
            return null;
        }
    }

}
