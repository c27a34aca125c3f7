/*
 * Answers GET on /login and /login/ by rendering the login/login view, adding nothing to the
 * model.
 */
package cbai.web.app.login;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * ログイン画面
 */
@Controller
public class LoginController {

	@GetMapping( {"/login","/login/"})
    public String index(Model model) {
     
        return "login/login";
    }

}
