package org.briravio.mimosa.ops;

/**
 * This class contains the constants listing all search types
 * you can use.
 * This class is thus only an enumeration specifying all the 
 * possible values.
 */
public enum SearchType
{
  /**
   * MimosaSimpleBridge maps integers onto these ordinals, so the position of each constant is part
   * of that contract.
   */
  PUBLICATION_NUMBER,
  APPLICATION_NUMBER,
  PRIORITY_NUMBER;
}
