package DalraNix;

/**
 * What is known of the machine the library runs on.
 */
class InstanceInfo {
  /** The EC2 instance id: null until it is looked up, "" when the machine is not on EC2. */
  public static String ec2InstanceId = null;
}
