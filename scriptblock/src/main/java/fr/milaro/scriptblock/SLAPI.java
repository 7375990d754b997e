/*
 * Writes one object to a file with Java serialization and reads it back; each call opens and
 * closes its own stream, and any I/O or class error reaches the caller.
 */
package fr.milaro.scriptblock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SLAPI
{

	public static void save(Object obj, String path) throws Exception
	{
		try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path)))
		{
			oos.writeObject(obj);
		}
	}

	public static Object load(String path) throws Exception
	{
		try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path)))
		{
			return ois.readObject();
		}
	}

}
