// Stands in for the host (the SIDL server) calling the security library: prints each step and its result; runs against stubs/enovia-seed.txt, see README
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmpolicy.chooser.DefaultConditionedObject;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;
import com.lanvebex.vplmsecurity.PLMSecurityManager;

import matrix.db.Context;

public class SecurityExample
{
	public static void main(String[] args) throws Exception
	{
		// The host connects a session of a user, then hands it to the security manager
		Context ctx = connect("alice", "alice-pw");
		print("connect alice", ctx.getUser() + " connected=" + ctx.isConnected());
		PLMSecurityManager security = new PLMSecurityManager(ctx);

		print("setSecurityToken", security.setSecurityToken("alice|VPLMCreator.Company Name.Standard") + " -> role " + ctx.getRole());

		SidlStream login = new SidlStream();
		security.loadSecurityEnv("alice|VPLMCreator.Company Name.Standard", login);
		print("loadSecurityEnv", login.records(0).size() + " records");
		for (String record : login.records(0))
			System.out.println("    " + record);

		SidlStream switched = new SidlStream();
		security.switchContext("VPLMProjectLeader.Company Name.Design", switched);
		print("switchContext", switched.records(1).size() + " records -> role " + ctx.getRole());
		for (String record : switched.records(1))
			System.out.println("    " + record);

		print("getPerson alice", security.getPerson("alice").getFullName());
		print("queryContext *", String.valueOf(security.queryContext("*").size()) + " security contexts");

		// Access checks are asked by an administrator's session
		Context adminCtx = connect("admin", "admin-pw");
		PLMSecurityManager admin = new PLMSecurityManager(adminCtx);
		admin.setSecurityToken("admin|VPLMAdmin.Company Name.Default");
		print("checkAdminAccess admin", String.valueOf(admin.checkAdminAccess()));
		for (short mask = 0; mask <= 2; mask++)
			print("checkAccess bob, VPMReference Bracket A, access mask " + mask,
					String.valueOf(admin.checkAccess("bob", "VPLMViewer.Company Name.Standard", "VPMReference", "Bracket", "A", mask)));

		// Policy chooser: alice is now in project Design, which the chooser's condition matches
		IVPLMCoreDictionaryType type = VPLMCoreDictionaryFactory.createInstance().getDictionary().getType(ctx, "VPMReference");
		print("getPolicy VPMReference (project Design)", PLMPolicyChooser.getPolicy(ctx, type));
		DefaultConditionedObject standard = new DefaultConditionedObject("VPMReference");
		standard.setAttribute("project", "Standard");
		print("getPolicy VPMReference (project Standard)", PLMPolicyChooser.getPolicy(ctx, standard));
		print("getVault VPMReference", PLMPolicyChooser.getVault(ctx, standard));
		print("getStore VPMReference", PLMPolicyChooser.getStore(ctx, type));
	}

	private static Context connect(String user, String password) throws Exception
	{
		Context ctx = new Context("");
		ctx.setUser(user);
		ctx.setPassword(password);
		ctx.connect();
		return ctx;
	}

	private static void print(String step, String result)
	{
		System.out.println("== " + step + ": " + result);
	}

	/**
	 * The host's SIDL reply stream: an int is written as 4 bytes (write(int) too, as the SIDL
	 * server does), a string as its length then its UTF-8 bytes.
	 */
	public static class SidlStream extends OutputStream implements CATISidlOutputStream
	{
		private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
		private final DataOutputStream _out = new DataOutputStream(_bytes);

		public void write(int value) throws IOException
		{
			_out.writeInt(value);
		}

		public void write(byte[] b, int pos, int len) throws IOException
		{
			_out.write(b, pos, len);
		}

		public void writeInt(int value) throws IOException
		{
			_out.writeInt(value);
		}

		public void writeString(String value) throws IOException
		{
			byte[] b = value.getBytes(StandardCharsets.UTF_8);
			_out.writeInt(b.length);
			_out.write(b);
		}

		/** The string records after the leading status ints, up to the 0 that ends the reply */
		public List<String> records(int statusInts) throws IOException
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(_bytes.toByteArray()));
			for (int i = 0; i < statusInts; i++)
				in.readInt();
			List<String> records = new ArrayList<String>();
			for (int n = in.readInt(); n > 0; n = in.readInt())
			{
				byte[] b = new byte[n];
				in.readFully(b);
				records.add(new String(b, StandardCharsets.UTF_8));
			}
			return records;
		}
	}
}
