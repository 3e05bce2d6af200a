/*
 * Servlet filter that, while the license checker reports 90 or fewer remaining days, buffers each
 * non-root response and inserts a tiled watermark script before the closing body tag of HTML
 * pages. It then writes the result to the real response. The checker is looked up from the Spring
 * context on the first filtered request and kept in a field that all later requests share.
 * Root-path requests, and every request when more than 90 days remain or the checker is null, pass
 * through unbuffered.
 */
package com.garvarel.license.spring.boot.autoconfigure;

import cn.hutool.extra.spring.SpringUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ContentModifierFilter implements Filter {

    /**
     * The registration code creates this filter with new, so nothing injects the checker. It is
     * fetched by bean name on first use and then reused.
     */
    private LicenseVerify LicenseVerify;

    /**
     * Template for String.format. The %f sets the alpha of the default text colour and the %s is
     * the text passed to createWatermark. The doubled %% yields a literal 100% width and height.
     * The script draws the rotated text once on a 380 by 300 canvas and tiles it as a fixed
     * overlay that ignores pointer events.
     */
    private static final String WATERMARK_JS = "<script> function createWatermark(text, fontSize = '16px', color = 'rgba(0,0,0,%f)', rotate = -30) {\n" +
            "     const watermark = document.createElement('div');\n" +
            "    watermark.id = 'watermark';\n" +
            "    watermark.style.position = 'fixed';\n" +
            "    watermark.style.top = '0';\n" +
            "    watermark.style.left = '0';\n" +
            "    watermark.style.width = '100%%';\n" +
            "    watermark.style.height = '100%%';\n" +
            "    watermark.style.pointerEvents = 'none';\n" +
            "    watermark.style.zIndex = '9999';\n" +
            "    watermark.style.opacity = '0.5';\n" +
            "    const canvas = document.createElement('canvas');\n" +
            "    const ctx = canvas.getContext('2d');\n" +
            "    canvas.width = 380;\n" +
            "    canvas.height = 300;\n" +
            "    // 清除默认变换\n" +
            "    ctx.clearRect(0, 0, canvas.width, canvas.height);\n" +
            "    // 移动画布原点到中心，再旋转（避免旋转后移出）\n" +
            "    ctx.translate(canvas.width / 2, canvas.height / 2);\n" +
            "    ctx.rotate(rotate * Math.PI / 180);\n" +
            "    ctx.translate(-canvas.width / 2, -canvas.height / 2);\n" +
            "    // 设置字体和颜色\n" +
            "    ctx.font = `${fontSize} Arial`;\n" +
            "    ctx.fillStyle = color;\n" +
            "    ctx.textAlign = 'center';\n" +
            "    ctx.textBaseline = 'middle';\n" +
            "    // 在画布中心绘制文本\n" +
            "    const x = canvas.width / 2;\n" +
            "    const y = canvas.height / 2;\n" +
            "    ctx.fillText(text, x, y);\n" +
            "    \n" +
            "    watermark.style.backgroundImage = `url(${canvas.toDataURL()})`;\n" +
            "    watermark.style.backgroundRepeat = 'repeat';\n" +
            "    document.body.appendChild(watermark);\n" +
            "}  createWatermark('%s');</script>";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;

        // The root path never gets a watermark and is never buffered.
        if ("/".equals(req.getServletPath())) {
            chain.doFilter(request, response);
            return;
        }

        if (LicenseVerify == null) {
            LicenseVerify = SpringUtil.getBean("licenseVerify");
        }
        // 如果不足3month 需要展示程序的授权剩余时间
        if (LicenseVerify != null && LicenseVerify.getRestDay() <= 90) {
            // Downstream output is captured in memory so it can be edited. Nothing reaches the
            // client until the chain has returned.
            CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) response);
            chain.doFilter(request, wrapper);

            try {
                String contentType = wrapper.getContentType();
                String content = wrapper.getContent();
                if (contentType != null && contentType.startsWith("text/html")) {
                    // 检查HTML标签完整性
                    if (content.contains("<body") && content.contains("</body>")) {
                        String watermarkText  = generateWatermarkText(LicenseVerify.getRestDay());
                        // Opacity is (100 - restDay) / 150.0, so it rises as expiry nears. 90 days
                        // gives 0.066667 and 0 days gives 0.666667 once %f formats it to six
                        // decimals.
                        String watermarkScript = String.format(WATERMARK_JS, (100-LicenseVerify.getRestDay())/150.0, watermarkText);
                        // String.replace inserts the script before every occurrence of the closing
                        // body tag, not only the last one.
                        content = content.replace("</body>", watermarkScript + "</body>");
                    }
                }

                // The buffered body goes back whatever its content type. The injected script
                // changes the body size, so the length is recomputed in bytes of the response
                // charset.
                response.setContentLength(content.getBytes(response.getCharacterEncoding()).length);
                // Writes to the original response's writer rather than the wrapper's, so the
                // edited text is what gets sent.
                response.getWriter().write(content);
                response.getWriter().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Collects text written through getWriter. Each call returns a new PrintWriter over the same
     * CharArrayWriter, so output from all calls accumulates. Other calls, such as getContentType,
     * go to the wrapped response.
     */
    private static class CharResponseWrapper extends HttpServletResponseWrapper {
        private final CharArrayWriter output = new CharArrayWriter();

        public CharResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            return new PrintWriter(output);
        }

        public String getContent() {
            return output.toString();
        }
    }

    /**
     * Returns the expiry notice only when restDay is exactly 0. Any other value, including a
     * negative one, gets the notice with that day count inside it.
     */
    private String generateWatermarkText(Long restDay) {
        if (restDay == 0) {
            return "系统临时授权已到期，请尽快申请正式授权以免影响使用";
        } else {
            return "当前系统为临时授权，剩余授权时间" + restDay + "天";
        }
    }
}
