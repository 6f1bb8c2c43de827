package unlimited.fc.codec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unlimited.util.FileUtils;
import unlimited.util.SystemInfo;

/**
 * Loads the native codec libraries into the JVM, either from the working directory or after
 * extracting them from the jar's resources into a folder under the user's home directory.
 */
public class NativeLibraryLoader {

	public static void load(String path){
		// System.load needs an absolute path, so a relative path is resolved against the working
		// directory first.
		System.load( new File(path).getAbsolutePath() );
	}

	/**
	 * Load the native libraries from the current working 
	 * directory. 
	 * On windows, this is "DFCore.dll" and "unlimitedfec_c.dll".
	 * On linux this is "libdfcore.a" and "unlimitedfec_c.so"
	 */
	public static void loadLocal() throws Throwable {

		String rootPath = new File(".").getAbsolutePath();

		String core = "";
		String core2 = "";
		String nativelib = "";
		String nativelib2 = "";

		nativelib = "unlimitedfec_c.so";
		core = "libdfcore.a";
		if ( System.getProperty("file.separator").equals("\\") ){
			nativelib = "unlimitedfec_c.dll";
			core = "DFCore.dll";
		}
		String nativelibPath = rootPath + nativelib;
		String corePath = rootPath + core;

		// On Windows the core DLL is loaded before the FEC library. Elsewhere the core is a static
		// archive, which System.load cannot load, so only the shared library is loaded.
		if ( System.getProperty("file.separator").equals("\\") ){
			System.load( new File(core).getAbsolutePath() );
		}
		// Loads by bare file name resolved against the working directory. nativelibPath and
		// corePath are not used here.
		System.load( new File(nativelib).getAbsolutePath() );
	}

	
	/**
	 * Load the native libraries from the current working 
	 * directory. 
	 * On windows, this is "DFCore2.dll" and "DFCore.dll".
	 * On linux this is "DFCore2.so" and "libdfcore.a"
	 */
	public static void loadLocalCore2(){

		String rootPath = new File(".").getAbsolutePath();

		String core = "";
		String core2 = "";
		String nativelib = "";
		String nativelib2 = "";

		nativelib = "DFCore2.so";
		core = "libdfcore.a";
		if ( System.getProperty("file.separator").equals("\\") ){
			nativelib = "DFCore2.dll";
			core = "DFCore.dll";
		}
		String nativelibPath = rootPath + nativelib;
		String corePath = rootPath + core;

		if ( System.getProperty("file.separator").equals("\\") ){
			System.load( new File(core).getAbsolutePath() );
		}
		System.load( new File(nativelib).getAbsolutePath() );
	}

	/**
	 * Extracts unlimitedfec_c and the core library to ~/.unlimitech/ and loads them from there.
	 * The files are replaced on every call.
	 */
	public static void loadFromHome() throws Throwable {

		String rootPath = System.getProperty("user.home") + "/.unlimitech/";

		String core = "";
		String nativelib = "";

		nativelib = "unlimitedfec_c.so";
		core = "libdfcore.a";
		if ( System.getProperty("file.separator").equals("\\") ){
			nativelib = "unlimitedfec_c.dll";
			core = "DFCore.dll";
		}
		String nativelibPath = rootPath + nativelib;
		String corePath = rootPath + core;

		File homeFolder = new File(rootPath);
		File homeNativeLib = new File(nativelibPath);
		File homeCore = new File(corePath);

		if ( !homeFolder.exists() ){
			homeFolder.mkdirs();
		}

		// Any OS not matched below falls back to "win32". This name selects the jar resource
		// folder, e.g. "/linux/unlimitedfec_c.so".
		String platform = "win32";
		if ( SystemInfo.isLinux() ){
			platform = "linux";
		} else if ( SystemInfo.isSolaris() ){
			platform = "solaris";
		} else if ( SystemInfo.isMac() ){
			platform = "osx";
		}

		//DELETE them first, then will just recreate. this guarantees
		//that if we upgrade this jar, we also upgrade the native libraries
		if ( homeCore.exists() ){
			try{ homeCore.delete(); } catch (Exception e){}
		}
		if ( homeNativeLib.exists() ){
			try{ homeNativeLib.delete(); } catch (Exception e){}
		}

		if ( !homeCore.exists() ){
			// getResource returns null for a missing resource, so a platform without this file
			// fails here with a NullPointerException.
			InputStream is = (new NativeLibraryLoader()).getClass().getResource("/" 
						  + platform + "/" + core).openStream();
			FileOutputStream fos = new FileOutputStream(corePath);
			int platforms = 0;
			byte[] barray = new byte[256];
			int i;
			while ( (i=is.read(barray)) != -1 ){
				fos.write(barray,0,i);
			}
			is.close();
			fos.flush();
			fos.close();
		}	

		if ( !homeNativeLib.exists() ){
			int i;
			int platforms = 0;
			byte[] barray = new byte[256];
			InputStream is = (new NativeLibraryLoader()).getClass().getResource( "/"
						+ platform + "/" + nativelib ).openStream();
			FileOutputStream fos = new FileOutputStream(nativelibPath);
			while ( (i=is.read(barray)) != -1 ){
				fos.write(barray,0,i);
			}
			is.close();
			fos.flush();
			fos.close();
		}

		if ( System.getProperty("file.separator").equals("\\") ){
			System.load( corePath );
		}
		System.load( nativelibPath );
	}

	/**
	 * Extracts DFCore2 and the core library to ~/.unlimitech/ itself, with no per-load subfolder.
	 */
	public static void loadDefault() throws Throwable {
		NativeLibraryLoader.loadVersioned("");
	}

	/**
	 * Removes every timestamped folder made by loadVersioned with a non-blank name.
	 */
	public static void clearLibraries(){
		String libsPath = System.getProperty("user.home") + "/.unlimitech/libs/";
		FileUtils.deleteRecursively( new File(libsPath) );
	}

	/**
	 * Extracts the native libraries from the jar and loads them.
	 * @param appendName If blank, the libraries are extracted to and loaded
	 * from ~/.unlimitech/
	 * If non-blank, a new folder named after the number of milliseconds since
	 * Jan 1, 1970 is created under ~/.unlimitech/libs/ and the libraries are
	 * extracted to and loaded from there.
	 */
	public static void loadVersioned(String appendName) throws Throwable {
		String rootPath = System.getProperty("user.home") + "/.unlimitech/";
		if ( !appendName.equals("") ) {
			// A fresh folder per call, named by the current milliseconds. It avoids writing over
			// library files that an earlier load in another process may still hold open.
			rootPath += "/libs/" + System.currentTimeMillis() + "/";
		}

		String core = "";
		String core2 = "";
		String nativelib = "";
		String nativelib2 = "";

		nativelib = "DFCore2.so";
		core = "libdfcore.a";
		if ( System.getProperty("file.separator").equals("\\") ){
			nativelib = "DFCore2.dll";
			core = "DFCore.dll";
		}
		String nativelibPath = rootPath + nativelib;
		String corePath = rootPath + core;

		File homeFolder = new File(rootPath);
		File homeNativeLib = new File(nativelibPath);
		File homeCore = new File(corePath);

		if ( !homeFolder.exists() ){
			homeFolder.mkdirs();
		}

		String platform = "win32";
		if ( SystemInfo.isLinux() ){
			platform = "linux";
		} else if ( SystemInfo.isSolaris() ){
			platform = "solaris";
		} else if ( SystemInfo.isMac() ){
			platform = "osx";
		}

		//DELETE them first, then will just recreate. this guarantees
		//that if we upgrade this jar, we also upgrade the native libraries
		if ( homeCore.exists() ){
			try{ homeCore.delete(); } catch (Exception e){}
		}
		if ( homeNativeLib.exists() ){
			try{ homeNativeLib.delete(); } catch (Exception e){}
		}

		if ( !homeCore.exists() ){
			InputStream is = (new NativeLibraryLoader()).getClass().getResource("/" 
						  + platform + "/" + core).openStream();
			FileOutputStream fos = new FileOutputStream(homeCore);
			int platforms = 0;
			byte[] barray = new byte[256];
			int i;
			while ( (i=is.read(barray)) != -1 ){
				fos.write(barray,0,i);
			}
			is.close();
			fos.flush();
			fos.close();
		}	

		if ( !homeNativeLib.exists() ){
			int i;
			int platforms = 0;
			byte[] barray = new byte[256];
			InputStream is = (new NativeLibraryLoader()).getClass().getResource( "/"
						+ platform + "/" + nativelib ).openStream();
			FileOutputStream fos = new FileOutputStream(homeNativeLib);
			while ( (i=is.read(barray)) != -1 ){
				fos.write(barray,0,i);
			}
			is.close();
			fos.flush();
			fos.close();
		}

		// The core must already be in the process on Windows before DFCore2 is loaded.
		if ( System.getProperty("file.separator").equals("\\") ){
			System.load( corePath );
		}
		System.load( nativelibPath );

	}


}
