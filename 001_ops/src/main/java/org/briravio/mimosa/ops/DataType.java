package org.briravio.mimosa.ops;

/**
 * This class contains the constants listing all data types you can
 * retrieve with the OPS.
 * This class is thus only an enumeration specifying all the 
 * possible values.
 */
public enum DataType
{
  /**
   * The order of these constants has no effect on the request order, since OPS iterates the set it
   * is given.
   */
  BIBLIOGRAPHIC_DATA, 
  FAMILY_DATA, 
  LEGAL_STATUS_DATA;
}
