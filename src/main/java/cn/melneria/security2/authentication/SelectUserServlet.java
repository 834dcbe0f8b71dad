/*
 * Answers HTTP requests with an HTML user list from Client, filtered by the numeric areaId and
 * departmentId request parameters.
 */
package cn.melneria.security2.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectUserServlet extends HttpServlet {

    /**
     * Client.init also runs in InitListener at context start; here it runs again when this servlet
     * is initialised.
     */
    public void init() throws ServletException {
        Client.init();
    }
    
    /**
     * Overriding service handles every HTTP method, GET and POST alike, the same way.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The content type must be set before getWriter is called, so that the writer encodes the
        // HTML as GBK.
        response.setContentType("text/html;charset=GBK");
        procUserList(request, response);
    }
    
    /**
     * A missing or non-numeric parameter leaves its id at 0; the other is still parsed.
     */
    private void procUserList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        int areaId = 0, dept = 0;
        try {
            areaId = Integer.parseInt(request.getParameter("areaId"));
        } catch (Exception e) {
        }
        try {
            dept = Integer.parseInt(request.getParameter("departmentId"));
        } catch (Exception e) {
        }
        response.getWriter().println(Client.getUserListHtml(areaId, dept));
    }
    
}
