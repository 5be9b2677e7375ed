import Utility.com.parablu.MD5Generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class Merge {

	/**
	 * Appends every listed file, in sorted name order, to destinationPath. Existing content of the
	 * destination is kept, so running this again adds all the parts a second time.
	 */
	public static void merge(List<String> nameList,String destinationPath) {
	
		int fileNumber = nameList.size(); //number of files to merge

		System.out.println(" NUMBER  OF FILES "+ fileNumber);
		//destinationPath is the merged file path, opened in append mode
		try (FileOutputStream fos = new FileOutputStream(destinationPath,true)) {

			// This sorts the caller's list in place and compares whole path strings, so "part10"
			// comes before "part2". Part names need fixed-width numbers to merge in order.
			Collections.sort(nameList);//for sorting file names in ascending order before merging..
		

			for(String name : nameList) {
				System.out.println(name+"start merging PAth   "+destinationPath );
				File file = new File(name);
				FileInputStream fis = new FileInputStream(file);
				// The whole part is held in memory, and its length must fit in an int.
				byte[] fileBytes = new byte[(int) file.length()];
				fis.read(fileBytes,0,(int) file.length());
				fos.write(fileBytes);
				fos.flush();
				fis.close();
			}

		}catch(Exception e) {
			System.out.println("Merge execution failed...!"+e );
			// A part that could not be merged leaves the destination incomplete, so the caller
			// reports the error and prints no MD5.
			throw new RuntimeException(e);
		}
		System.out.println("Merge was executed successfully.!");
	}

	public static void main(String[] args) throws ConfigurationException {

		PropertiesConfiguration config = null;

			config = new PropertiesConfiguration(args[0]);
		
		String fileNames = config.getProperty("fileNames").toString();
		String destinationPath= config.getProperty("destFileNameWithPath").toString();

		try {
			
			System.out.println(".. starting file merge ... "+destinationPath);
			// A list value prints as "[a, b, c]", so after splitting on commas each name has its
			// brackets and spaces removed.
			String[] fileNamesArr = fileNames.split(",");
			List<String> fileNameList = new ArrayList<>();
			
			for(String name:fileNamesArr) {
				name=name.replace("[","");
				name=name.replace("]","");
				name=name.trim();
				fileNameList.add(name);
				System.out.println("....file names to merge.... "+name);
			}
			
			merge(fileNameList,destinationPath);
			System.out.println(".. completed file merge ... ");
			// The MD5 covers the whole destination file, including anything it held before this
			// run.
			String md5=MD5Generator.generateMD5OfFile(new File(destinationPath));
			System.out.println(".. completed file md5 ... "+md5);

		}catch(Exception e) {
			System.out.println("... error..."+e.getMessage());
		}


	}



}
