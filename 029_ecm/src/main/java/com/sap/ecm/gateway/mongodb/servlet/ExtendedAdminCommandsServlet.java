/*
 * Accepts POST requests whose body is a command name followed by space-separated arguments, and
 * runs the matching command through reflection. service answers every other HTTP method with 405
 * before doPost is reached. doPost reads the body through getCommand, which wraps the arguments
 * and the response writer in an EcmCommandInterpreterImpl. Command.execute then looks for a method
 * named underscore plus the command name on four command holder objects, and each command reads
 * its arguments through nextArgument and writes output lines into the response body. The status
 * ends as 200, 400 for an unknown name, or 500 when lookup or invocation throws.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commands.CommandImpl;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commands.FullTextCommandImpl;
import com.sap.ecm.gateway.commands.MultiDcCommandImpl;
import com.sap.ecm.gateway.commands.TransferCommandImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * ExtendedAdminCommandsServlet is responsible for processing the requests to execute admin commands.
 */
public class ExtendedAdminCommandsServlet extends HttpServlet {

	private static final long serialVersionUID = 3987983547056206449L;
	protected static final Logger logger = Logger.getLogger(ExtendedAdminCommandsServlet.class);
	
	/**
	 * Processes admin commands passed in with the request
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getCommand consumes the whole request body, so the input stream is empty by the time the
		// command runs.
		Command command = getCommand(request, response);
		command.execute(response);
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Non-POST requests get 405 with an empty body; only POST reaches HttpServlet.service,
		// which dispatches it to doPost.
		if (!request.getMethod().equals("POST")) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		} 
		super.service(request, response);
	}
	
	//gets the encoding of the request and creates the command to be executed 
	private Command getCommand(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String postBody;
		String encoding = request.getCharacterEncoding(); 
		InputStream in = request.getInputStream();
		// Without a declared charset IOUtils.toString falls back to the platform default charset;
		// otherwise the request's own charset is used.
		if(AccountOperatorServlet.StringUtils.isBlank(encoding)){
			postBody = IOUtils.toString(in);
		}else{
			postBody = IOUtils.toString(in, encoding);
		}
		// Trimming strips a trailing newline or leading blanks, so the first token is the bare
		// command name.
		postBody = postBody.trim();
		
		//extract command and parameters 
		String[] split = postBody.split(" ");
		ArrayList<String> params = new ArrayList<String>();
		// Example: "setFlag repo1 true" gives commandName "setFlag" and params [repo1, true]; "a
		// b" with two spaces gives params ["", "b"], because split keeps empty tokens between
		// separators.
		String commandName = split[0];
		for (int i = 1; i < split.length; i++) {
			params.add(split[i]);
		}
		// Taking the response writer here makes every println of the command go straight into the
		// HTTP response body.
		EcmCommandInterpreter commandInterpreter = new EcmCommandInterpreterImpl(params, response.getWriter());
		Command command = new Command(commandName, commandInterpreter);
		return command;
	}
	
	
	public static class Command {
		
		private String command;
		private EcmCommandInterpreter commandInterpreter;

		public Command(String command, EcmCommandInterpreter commandInterpreter) {
			this.command = command;
			this.commandInterpreter = commandInterpreter;
		}

		public String getCommand() {
			return command;
		}

		public EcmCommandInterpreter getCommandInterpreter() {
			return commandInterpreter;
		}

		public void execute(HttpServletResponse response) {
			CommandImpl commandImpl = new CommandImpl();
			FullTextCommandImpl fullTextCommandImpl = new FullTextCommandImpl();
			MultiDcCommandImpl multiDcCommandImpl = new MultiDcCommandImpl();
			TransferCommandImpl transferCommandImpl = new TransferCommandImpl();
			// Array order is the invocation order; the search does not stop at the first match, so
			// each holder declaring the method is invoked, all sharing one interpreter and its
			// argument position.
			Object[] commands = {commandImpl, multiDcCommandImpl, transferCommandImpl, fullTextCommandImpl};
			boolean commandFound = false;
			try {
				for (Object c : commands) {
					try {
						// getDeclaredMethod finds only methods declared on that exact class, of
						// any visibility, taking exactly one EcmCommandInterpreter; invoking a
						// non-public one throws IllegalAccessException and ends in 500.
						Method m = c.getClass().getDeclaredMethod("_" + command, EcmCommandInterpreter.class);
						commandFound = true;
						m.invoke(c, commandInterpreter);
						
					} catch (NoSuchMethodException e) {
						//go on
					}
				}
				
			} catch (Exception e) {
				// Failures inside a command arrive wrapped in InvocationTargetException; the
				// remaining holders are skipped and the status becomes 500.
				commandInterpreter.println("exception happened, check server log!");
				logger.error("exception happened when trying to execute command: " + toString(), e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// commandFound is set before invoke, so it means a method was found, not that it
			// succeeded.
			if (! commandFound) {
				commandInterpreter.println("unknown command!");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				response.setStatus(HttpServletResponse.SC_OK);
			}
		}

		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("command=" + this.command);
			stringBuffer.append(", ");
			// The cast holds for Commands built by getCommand, which always passes an
			// EcmCommandInterpreterImpl.
			stringBuffer.append("parameters=" + ((EcmCommandInterpreterImpl)this.commandInterpreter).getParams().toString());
			return stringBuffer.toString();
		}
	}
	
	/**
	 * Hands out the request arguments in order through one iterator created in the constructor and
	 * appends output lines to the response writer.
	 */
	public static class EcmCommandInterpreterImpl implements EcmCommandInterpreter {
		private PrintWriter printWriter;
		private ArrayList<String> params;
		private ListIterator<String> listIterator;
		
		public ArrayList<String> getParams() {
			return params;
		}

		public EcmCommandInterpreterImpl(ArrayList<String> params, PrintWriter printWriter) {
			this.printWriter = printWriter;
			this.params = params;
			listIterator = this.params.listIterator();
		}	
		
		/* (non-Javadoc)
		 * @see com.sap.ecm.gateway.commands.EcmCommandInterpreter#nextArgument()
		 */
		@Override
		public String nextArgument() {
			// Returns null once all arguments are consumed, so a command can tell a missing
			// argument from a given one.
			if (listIterator.hasNext()) {
				return listIterator.next();
			}
			return null;
			
		}

		/* (non-Javadoc)
		 * @see com.sap.ecm.gateway.commands.EcmCommandInterpreter#println(java.lang.String)
		 */
		@Override
		public void println(String string) {
			// Lines end with "\n" on every platform, and nothing is flushed here; the writer is
			// flushed when the response completes.
			printWriter.append(string + "\n");
		}

		/* (non-Javadoc)
		 * @see com.sap.ecm.gateway.commands.EcmCommandInterpreter#println()
		 */
		@Override
		public void println() {
			println("");
		}

		/* (non-Javadoc)
		 * @see com.sap.ecm.gateway.commands.EcmCommandInterpreter#println(java.lang.Object)
		 */
		@Override
		public void println(Object o) {
			// String.valueOf turns a null argument into the text "null" instead of throwing.
			println(String.valueOf(o));
		}
	}
}
