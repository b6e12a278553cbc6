package org.briravio.mimosa.ops;

import java.util.Set;

/**
 * This is the encapsulation of the parameters for a query made
 * by the {@link org.briravio.mimosa.ops.OPS org.briravio.mimosa.ops.OPS} class.
 * OPS asks for patent data results by typing either a publication
 * or an application (patent).<br>
 * This number must be preceded by a two letter code which represents 
 * the patent office that issued the patent document (country).
 * <p>
 * Contrary to the {@link org.briravio.jtaskmods.webservicetools.ops.OpsClient OpsClient} class 
 * in the <i>webservicetools</i> JTask module, the class does not take 
 * strings as parameter to set the search and data types but constants that are defined
 * in this very <i>ops</i> package.
 */
public class OPSQuery
{
  // the search type
  private SearchType searchType;

  // the patent number
  private String number;
  
  // the country
  private String country;
  
  // the kind
  private String kind;

  /**
   * The set is stored as given, not copied, so a later change to the caller's set changes the
   * query. It is null until set, and OPS fails on a null set when it iterates it.
   */
  private Set <DataType> dataTypes;
 
  /**
   * Sets the type of the number used to search (application,
   * priority, or publication.)
   * 
   * @param pSearchType 
   * The search type (a sole value in : <i>PUBLICATION_NUMBER, 
   * APPLICATION_NUMBER, PRIORITY_NUMBER</i>).
   */
  public void setSearchType (final SearchType pSearchType)
  {
    // OPS rejects a null type; the bridge passes a value chosen by its ordinal.
    this.searchType = pSearchType;
  }
  /**
   * Gets the type of search (application, priority, or
   * publication.)
   * 
   * @see setSearchType
   * 
   * @return This number type.
   */
  public SearchType getSearchType ()
  {
    return searchType;
  }

  /**
   * Sets the data types requested (bibliographic, family 
   * and legal status data).
   * 
   * There may be only one or all (a 
   * <i>Set</i> of data types must be given).
   * This may be therefore a singleton or a collection.
   * <p>
   * Possible values are in the <i>DataType</i> enumeration : 
   * <i>BIBLIOGRAPHIC_DATA, FAMILY_DATA, LEGAL_STATUS_DATA</i>
   * 
   * @param pDataTypes 
   * The data types requested (one or many values in : <i>FAMILY_DATA, 
   * LEGAL_STATUS_DATA, BIBLIOGRAPHIC_DATA</i>).
   */
  public void setDataTypes (final Set <DataType> pDataTypes)
  {
    // An empty set is accepted and leads to a request-free output file.
    this.dataTypes = pDataTypes;
  }

  /**
   * Gets the data types requested (i.e. one or many values in the
   * group : <i>FAMILY_DATA, LEGAL_STATUS_DATA, BIBLIOGRAPHIC_DATA</i>.
   * 
   * @return The data requested
   */
  public Set <DataType> getDataTypes ()
  {
    return dataTypes;
  }
  
  /**
   * Sets the patent number.
   * 
   * @param psNumber 
   * The patent number.
   */
  public void setPatentNumber (final String psNumber)
  {
    // No format check is made here; the value is passed through to the OPS client unchanged.
    this.number = psNumber;
  }
  /**
   * Gets the patent number.
   * 
   * @return
   * The patent number.
   */
  public String getPatentNumber ()
  {
    return this.number;
  }
   
  /**
   * Sets the patent country (issuer).
   * 
   * @param psCountry
   * The country of the patent.
   */
  public void setPatentCountry (final String psCountry)
  {
    this.country = psCountry;
  }
  /**
   * Gets the patent country (issuer).
   * 
   * @return The country of the patent.
   */
  public String getPatentCountry ()
  {
    return this.country;
  }
  
  /**
   * Sets the kind code of the patent.
   * 
   * @param psKind The kind code of the patent.
   */
  public void setPatentKind (final String psKind)
  {
    // May be blank; it is passed through unchanged to the OPS client.
    this.kind = psKind;
  }
  /**
   * Gets the kind code of the patent.
   * 
   * @return The kind code of the patent.
   */
  public String getPatentKind ()
  {
    return this.kind;
  }
}
