package com.daldator.jstore;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Full text search over the storables of a store, by regular expressions.
 */
public class FTSearchEngine {

  Store store;

  public FTSearchEngine(Store store) {
    this.store = store;
  }

  /**
   * Returns the storables whose text matches the regular expressions.
   * 
   * @param clazz only storables of this class, or of every class when null
   * @param field the field whose value is searched, or null for the Searchable search strings
   * @param regexps the regular expressions
   * @param caseSensitive whether letter case must match
   * @param matchAll whether every regular expression must match, or one is enough
   * @param partialMatch whether a match anywhere in a text counts, or only of the whole text
   * @return the matching storables, ordered by id
   */
  public TreeSet<Storable> searchRegexp(Class<?> clazz, String field, String[] regexps, boolean caseSensitive,
      boolean matchAll, boolean partialMatch) {
    Pattern[] patterns = new Pattern[regexps.length];
    for (int i = 0; i < regexps.length; i++) {
      // CASE_INSENSITIVE alone folds only US-ASCII letters; UNICODE_CASE extends folding to all
      // letters. A bad expression throws before the store is read.
      patterns[i] = Pattern.compile(regexps[i], caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    // Ordered by the storables' natural order; storables comparing equal are kept once.
    TreeSet<Storable> result = new TreeSet<Storable>();
    for (Iterator<Storable> it = store.iterator(); it.hasNext();) {
      Storable storable = it.next();
      if (clazz != null && !clazz.isInstance(storable)) {
        continue;
      }
      String[] texts = getTexts(storable, field);
      // A storable without text never matches, even with no expressions.
      if (texts == null) {
        continue;
      }
      int matchCount = 0;
      for (Pattern pattern : patterns) {
        if (matches(pattern, texts, partialMatch)) {
          matchCount++;
        }
      }
      // With an empty regexps array, matchAll accepts every storable that has text (0 == 0);
      // otherwise it accepts none.
      if (matchAll ? matchCount == patterns.length : matchCount > 0) {
        result.add(storable);
      }
    }
    return result;
  }

  String[] getTexts(Storable storable, String field) {
    if (field == null) {
      return storable instanceof Searchable ? ((Searchable) storable).getSearchStrings() : null;
    }
    // The field is looked up through superclasses as well. An unknown field or a null value counts
    // as no text.
    Field f = StoreUtil.getField(storable.getClass(), field);
    Object value = f == null ? null : StoreUtil.getFieldValue(storable, f);
    return value == null ? null : new String[] { value.toString() };
  }

  static boolean matches(Pattern pattern, String[] texts, boolean partialMatch) {
    for (String text : texts) {
      // Null texts are skipped. find accepts a match anywhere, while matches needs the whole text.
      if (text != null && (partialMatch ? pattern.matcher(text).find() : pattern.matcher(text).matches())) {
        return true;
      }
    }
    return false;
  }
}
