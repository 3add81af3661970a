/*
 * Chooses RSA or SM2 as the key algorithm.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvAlgorithmTypeEnum {
    RSA, SM2;
}
