/*
 * Has only a static query and a private constructor, so it is never instantiated.
 */
package evnomex;

/**
 * A rough speed class of the device, taken as the number of processor cores the VM can use.
 */
class DeviceTier
{
	private DeviceTier()
	{
	}

	static int get()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
