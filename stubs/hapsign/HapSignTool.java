// Stand-in for the HarmonyOS SDK's signing tool (tool/hapsigntoolv2.jar, run by Util.Hapsign with
// the DevEco Studio JDK). It signs nothing: it opens -keystore with -keystorepasswd and the key
// -privatekey with -keyaliaspasswd, checks that -inputFile, -certpath and -profile exist, then
// copies -inputFile to -outputFile unchanged and prints "sign success". Any failure prints one
// line with ERROR and the reason, writes nothing and exits with 1. stubs/tools.sh builds it.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

public class HapSignTool {
	public static void main(String[] args) {
		Map<String, String> opts = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2) {
			opts.put(args[i], args[i + 1]);
		}
		try {
			KeyStore keystore = KeyStore.getInstance(new File(opts.get("-keystore")), opts.get("-keystorepasswd").toCharArray());
			if (keystore.getKey(opts.get("-privatekey"), opts.get("-keyaliaspasswd").toCharArray()) == null) {
				throw new IllegalArgumentException("no key " + opts.get("-privatekey") + " in " + opts.get("-keystore"));
			}
			for (String name : new String[] {"-inputFile", "-certpath", "-profile"}) {
				if (!new File(opts.get(name)).isFile()) {
					throw new IllegalArgumentException(name + " " + opts.get(name) + " not found");
				}
			}
			Files.copy(new File(opts.get("-inputFile")).toPath(), new File(opts.get("-outputFile")).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			System.out.println("ERROR " + e);
			System.exit(1);
		}
		System.out.println("sign success");
	}
}
