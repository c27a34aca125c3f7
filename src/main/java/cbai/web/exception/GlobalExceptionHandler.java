/*
 * Catches any exception a controller throws, logs it with its stack trace, and renders the error
 * view with one fixed message.
 */
package cbai.web.exception;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Matching Exception.class makes this the fallback for every exception type a controller
     * throws.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView resolveException(HttpServletRequest request, Model model, Exception e){
        log.error("Exception", e);

        ModelAndView mav = new ModelAndView();
        // The message is the same for every exception, so the user never sees the exception's own
        // text.
        mav.addObject("errorMsg", "系统异常");
        mav.setViewName("error");

        return mav;
    }
}
