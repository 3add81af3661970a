package eu.ralsaren.webservice.moneta;

/**
 * Requires implementation on the caller-side, so the service can report if action is completed
 * */
public interface IServiceEvents{
	
	/**Called when the service starts its work*/
	public void Starting(); 
	
	/**
	 * Called when the service has finished
	 * 
	 * @param retult describes result
	 */
	public void Completed(OperationResult retult); 
}
