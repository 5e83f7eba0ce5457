// Stand-in for the book cloud behind the viewer engine (the publisher's servers, which can't be
// reached here): a small in-process replacement that the engine stand-in (cn.quanozo.ShadowNativeCpp)
// hands its read-permission checks and its onPostHttpsRequest calls to. Answers take the
// {status, code, message, data} form EllaNet reads (status 1 = success).
//
// Billing: every book is unpaid until a test's own call BookCloud.markPaid(bookCode) marks it
// paid; reset() forgets paid marks and orders. Robolectric keeps static state between the tests
// of one sandbox: tests call cn.quanozo.ShadowNativeCpp.reset() (the engine stand-in and this
// cloud) or BookCloud.reset() before each test. Nothing else makes a book paid.
//
// What a test must send:
// - Reading / downloading (read permission, notice 11 or 12): the book is the one the engine was
//   given, i.e. the last folder name of the book path (<rootPath>/<bookCode>, as
//   EllaReaderApi.buildBundle makes it).
// - EllaReaderApi.requestOrder (path /rest/api/service/cloudorder/order/rent/book): the request
//   carries only the sign, so the sign must be JSON naming the book, e.g.
//   {"appKey":"t-placeholder","bookCode":"B1"}. Unpaid: code 40001004; paid: success the first
//   time (data: bookCode), then 40001005 (order already made).
// - EllaReaderApi.translate (/clouduser/word/v1/queryWord): the word is looked up, case-insensitive,
//   in dictionary.json next to this file (data: the WordDetails fields); unknown word: 40002001.
// - Subtitle sentences (/rest/api/service/clouduser/alinlp/v1/chineseSegmentation): queryText is cut
//   into sentences (at 。！？；.!?; and line ends) and words (runs of letters/digits/apostrophes;
//   Chinese by the longest dictionary word, else one character), data is the word list with "#"
//   after each sentence mark (none after trailing words that have no mark). The sign must be JSON
//   (EllaNet reads its appKey).
//
// Book package (<downloadDomainUrl>/<bookCode>.zip, the domain set with
// EllaReaderApi.setCustomDomainUrl: a file: URL, a loopback http URL or a folder on this machine).
// The zip's entries are relative to the book folder <rootPath>/<bookCode>/:
//   Iphone1334/json.txt        book config (any content; checkIsDownloaded zip mode 1, aspect 16:9)
//   Iphone1334/index.json      book index (any content; checkIsDownloaded zip mode 0)
//   Iphone1334/md5.json        file checksums (any content; checkIsDownloaded zip mode 0)
//   Iphone1334/page/page1/     page 0 (the engine's page indexes are 0-based), page2/ page 1, ...
//   Iphone1334/page/pageN/page.json   optional page map entry of page N-1, e.g.
//                              {"type":"exercise","questions":2,"voice":true}
//                              type (default "read") -> getPageTypeMap; questions > 0 -> getQuestionQuantity
//                              and getExercisePages (value: not voice); voice true -> getVoiceQuesionPages
// (Iphone2208/ instead of Iphone1334/ for the 2:1 layout.) Pages are counted as page1, page2, ... up to
// the first missing folder. decompressionQuanoZo unpacks such a zip into the zip's path without ".zip".
package bookcloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookCloud {
    static final String PATH_RENT = "/rest/api/service/cloudorder/order/rent/book";
    static final String PATH_QUERY_WORD = "/clouduser/word/v1/queryWord";
    static final String PATH_SEGMENTATION = "/rest/api/service/clouduser/alinlp/v1/chineseSegmentation";

    private static final Set<String> paidBooks = ConcurrentHashMap.newKeySet();
    private static final Set<String> orderedBooks = ConcurrentHashMap.newKeySet();
    private static JSONObject dictionary;

    private BookCloud() {
    }

    /** Marks a book paid: the only way a book becomes readable, downloadable and rentable. */
    public static void markPaid(String bookCode) {
        paidBooks.add(bookCode);
    }

    /** Forgets paid marks and orders. */
    public static void reset() {
        paidBooks.clear();
        orderedBooks.clear();
    }

    /**
     * The read permission of a book: success when paid, else an error whose message says why.
     * The cloud grants no trial reading (data.trial false).
     */
    public static String readPermission(String bookCode) {
        JSONObject data = new JSONObject();
        put(data, "bookCode", bookCode);
        put(data, "trial", false);
        if (bookCode != null && paidBooks.contains(bookCode)) {
            return answer(1, "0", "success", data);
        }
        return answer(0, "40001004", "book [" + bookCode + "] is not paid", data);
    }

    /** One request of the engine's onPostHttpsRequest: path, JSON body, query string. */
    public static String post(String path, String body, String query) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            return answer(0, "40000001", "request body is not JSON", null);
        }
        if (PATH_RENT.equals(path)) {
            return rentBook(request);
        } else if (PATH_QUERY_WORD.equals(path)) {
            return queryWord(request);
        } else if (PATH_SEGMENTATION.equals(path)) {
            return segment(request.optString("queryText"));
        }
        return answer(0, "404", "no such path: " + path, null);
    }

    private static String rentBook(JSONObject request) {
        String bookCode;
        try {
            bookCode = new JSONObject(request.optString("sign")).optString("bookCode");
        } catch (JSONException e) {
            bookCode = "";
        }
        if (bookCode.isEmpty()) {
            return answer(0, "40001001", "sign names no bookCode", null);
        }
        if (!paidBooks.contains(bookCode)) {
            return answer(0, "40001004", "book [" + bookCode + "] is not paid", null);
        }
        if (!orderedBooks.add(bookCode)) {
            return answer(0, "40001005", "book [" + bookCode + "] is already ordered", null);
        }
        JSONObject data = new JSONObject();
        put(data, "bookCode", bookCode);
        return answer(1, "0", "success", data);
    }

    private static String queryWord(JSONObject request) {
        String word = request.optString("word").trim();
        JSONObject entry = dictionary().optJSONObject(word.toLowerCase(Locale.ROOT));
        if (word.isEmpty() || entry == null) {
            return answer(0, "40002001", "word [" + word + "] not found", null);
        }
        return answer(1, "0", "success", entry);
    }

    private static String segment(String text) {
        if (text.trim().isEmpty()) {
            return answer(0, "40003001", "queryText is empty", null);
        }
        JSONArray data = new JSONArray();
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if ("。！？；.!?;\n".indexOf(c) >= 0) {
                endSentence(data, words);
                i++;
            } else if (Character.isLetterOrDigit(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '\'')
                        && Character.UnicodeScript.of(text.charAt(i)) != Character.UnicodeScript.HAN) {
                    i++;
                }
                words.add(text.substring(start, i));
            } else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                int end = i + 1;
                for (int j = text.length(); j > i + 1; j--) {
                    if (dictionary().has(text.substring(i, j))) {
                        end = j;
                        break;
                    }
                }
                words.add(text.substring(i, end));
                i = end;
            } else {
                i++;
            }
        }
        words.forEach(data::put);
        return answer(1, "0", "success", data);
    }

    private static void endSentence(JSONArray data, List<String> words) {
        if (words.isEmpty()) {
            return;
        }
        for (String word : words) {
            data.put(word);
        }
        data.put("#");
        words.clear();
    }

    private static synchronized JSONObject dictionary() {
        if (dictionary == null) {
            try (InputStream in = BookCloud.class.getResourceAsStream("dictionary.json")) {
                JSONObject file = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                dictionary = new JSONObject();
                for (Iterator<String> keys = file.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    dictionary.put(key.toLowerCase(Locale.ROOT), file.getJSONObject(key));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("bookcloud/dictionary.json unreadable", e);
            }
        }
        return dictionary;
    }

    private static String answer(int status, String code, String message, Object data) {
        JSONObject json = new JSONObject();
        put(json, "status", status);
        put(json, "code", code);
        put(json, "message", message);
        if (data != null) {
            put(json, "data", data);
        }
        return json.toString();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
