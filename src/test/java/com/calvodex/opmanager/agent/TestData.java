package com.calvodex.opmanager.agent;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.management.transaction.ConnectionPool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** What the tests set up as the server and an agent would: rows, requests and responses. */
public class TestData {

    public static void sql(String... statements) throws Exception {
        try (Statement stmt = ConnectionPool.getInstance().getConnection().createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /** A request with these parameters given as name, value, name, value, ... */
    public static HttpServletRequest request(String... nameValues) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, String[]> params = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], new String[] { nameValues[i + 1] });
            when(request.getParameter(nameValues[i])).thenReturn(nameValues[i + 1]);
        }
        when(request.getParameterMap()).thenReturn(params);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        return request;
    }

    /** A response whose body is written into the returned writer's buffer. */
    public static StringWriter body(HttpServletResponse response) throws Exception {
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        return body;
    }
}
