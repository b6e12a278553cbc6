package org.briravio.jtaskmods.webservicetools.ops;

/**
 * SEED_DATA_REQUEST defines both BIBLIO, FAMILY and LEGAL OPS 
 * requests.
 */
public enum SEED_DATA_REQUEST {
	/**
	 * Selects which request template the client fills with the seed.
	 */
	BIBLIO,
	FAMILY,
	LEGAL
}
