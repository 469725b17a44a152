package com.daldator.jstore;

/**
 * Interface to be implemented by {@link Storable} elements whose returned
 * strings should be indexed by the {@link Store} for later search.
 */
public interface Searchable {

  public static final String REVISION = "$Revision: 14756 $";

  /**
   *  If you want to search on this object, you have to
   *  index some strings.
   *  
   * @return an array of strings to be indexed on this object
   */
  public String[] getSearchStrings();
}
