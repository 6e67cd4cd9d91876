package org.cytato.indexmanagement.lucenewrapper;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * This class wraps the default similarity class for improved TF-IDF results
 * It extends the DefaultSimilarity class by implementing the same default scoring mechanism
 * and redefining the lengthNorm and tf method to improve relevance ranking
 */
class GlobalSimilarity extends DefaultSimilarity
{
   //Factors used for calculating the lengthNorm values
	private static double mmf1 = 4.0;
	private static double mmf2 = 2.0;
	
   /**
    * Calculates a length normalization factor based on the number of terms of a given field
    */
	public float lengthNorm(String fieldName, int numTerms) 
   {
		// Below 10 terms the factor is 1, giving 1/sqrt(n). At 100 terms the factor is 2.5, giving
		// sqrt(0.025) ≈ 0.158 instead of 0.1. A numTerms of 0 divides by zero and yields Infinity.
		return (float)Math.sqrt(factor(numTerms) / numTerms);
	}
  
   /**
    * Calculates a term frequency factor based on the number of times a term occurs in a document
    */
   public float tf(float freq)
   {
      return (float)Math.sqrt(freq);
   }

  
  /**
   * Sums i/(i+1) over the whole steps below mag, then adds a linear share of the next step. For
   * example, f(1) = 0 and f(2) = 0 + 0.5 = 0.5.
   */
  private static double f(double mag) 
  {
    if (mag < 0.0) 
    {
      return 0.0;
    }
    double result = 0.0;
    double magf = Math.floor(mag);
    for (long i=0; i<magf; i++) 
    {
      result += i / (i+1.0);
    }
    result += (mag-magf) * (magf / (magf+1.0));
    return result;
  }

  
  private static double factor(long size) 
  {
    double mag = 0.0;
    if (size < 10) {
      mag = 0.0;
    } 
    
    else {
      mag = Math.log10(size/10.0);
    }
    return Math.pow(10.0, mag) / (Math.pow(mmf1, mag)/Math.pow(mmf2, f(mag)));
  }

}
