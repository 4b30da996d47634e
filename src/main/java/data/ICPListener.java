package data;

/**
 * company profile callback interface
 *
 */
public interface ICPListener {
	/**
	 * return company profile
	 * @param symCode
	 * @param companyProfile
	 */
	public void onCompanyProfile(String symCode, String companyProfile);
}
